package app.execution;

import migration.MigrationServer;
import mapping.DataMappingDefinition;
import mapping.Project;
import mapping.ValueSetInclusionFilter;
import records.FieldValue;
import records.Record;
import records.RecordSet;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Collects sets of field values for a data mapping definition; the factories are kept by ValueSetRegistry.
 * 
 */
public class ValueSetFactory {
    /** Mapping definition for the collection */
    private final DataMappingDefinition dmd;
    /** Project of the mapping definition */
    private final Project dataSource;
    /** Source server for values lookup */
    private final MigrationServer server;
    /** True unless the null value action of the inclusion filter is EXCLUDE_ENTRY */
    private final boolean excludeEntries;
    /** Value set of each added field, created on first use */
    private final Map<String, Set<FieldValue>> valueSets;
    /** Initial capacity of each value set */
    private final int valueSetSize;

    /**
     * Creates a factory for the given mapping definition
     * @param dmd the mapping definition
     * @param valueSetSize initial capacity of each value set
     * @throws Exception 
     */
    public ValueSetFactory(DataMappingDefinition dmd, int valueSetSize) throws Exception {
        this.dataSource = dmd.getProject();
        this.dmd = dmd;
        this.valueSets = new HashMap<>();
        this.valueSetSize = valueSetSize;
        this.server = dataSource.getSourceServer();
        this.excludeEntries = (dmd.getInclusionFilter().getNullValueAction() != ValueSetInclusionFilter.NullValueAction.EXCLUDE_ENTRY);
    }

    public boolean addField(String fieldName) {
        if (!valueSets.containsKey(fieldName)) {
            // The null value only registers the field; its set is created on first use with
            // capacity valueSetSize. A field that is already present returns false.
            valueSets.put(fieldName, null);
            return true;
        }
        return false;
    }
    
    public boolean addFields(Set<String> fieldNameSet) {
        boolean added=false;
        for (String fldName: fieldNameSet) {
            // Using |= adds every field even after one returns true. The result is true if at
            // least one field was new, and false for an empty set.
            added |= addField(fldName);
        }
        return added;
    }
    
    private Set<FieldValue> getOrCreateValueSet(String fieldName) {
        if (valueSets.containsKey(fieldName)) {
            Set<FieldValue> set = valueSets.get(fieldName);
            if (set == null) {
                set = new HashSet<>(valueSetSize);
                valueSets.put(fieldName, set);
            }
            return set;
        }
        // A name that was never added gets no set.
        return null;
    }

    /**
     * Adds the values of each added field from the written entries of the record set
     *
     * @param values
     */
    public void collectValues(RecordSet values) {
        // getOrCreateValueSet only replaces the value of an existing key, which is not a
        // structural change, so iterating keySet here does not fail.
        for (String fld: valueSets.keySet()) {
            Set<FieldValue> valueSet = getOrCreateValueSet(fld);
            int index = values.indexOfField(fld);
            for (Record entry : values.entryCollection()) {
                FieldValue val = entry.getValue(index);
                // Only written entries count, and values the server reports as null are skipped.
                // The set keeps each equal FieldValue once.
                if (entry.isWritten()) {
                    if (!server.isNullValue(val.value)) {
                        valueSet.add(entry.getValue(index));
                    }
                }
            }
        }
    }
    
    /**
     * Adds the values of valueSetField from all entries of the record set to valueSet
     * @param sourceServer
     * @param valueSet collection to collect the values, persists only the first instance of the filter value
     * @param values
     * @param valueSetField
     * @throws Exception 
     */
    public static void collectValueSet(MigrationServer sourceServer, Set<FieldValue> valueSet, RecordSet values, String valueSetField) throws Exception {
        int index = values.indexOfField(valueSetField);
        if (valueSetField== null) {
            throw new Exception(String.format("Field %s is not included in the inclusion values result set", valueSetField));
        }
        // Unlike collectValues, this takes values from every entry, written or not.
        for (Record entry : values.entryCollection()) {
            if (!sourceServer.isNullValue(entry.getValue(index).value)) {
                valueSet.add(entry.getValue(index));
            }
        }
    }    
    
    public Set<FieldValue> getValueSet(String field) {
        // This is a read-only view of the live set. The field must have been added with addField
        // first.
        return Collections.unmodifiableSet(getOrCreateValueSet(field));
    }
}
