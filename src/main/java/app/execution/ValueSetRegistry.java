package app.execution;

import migration.MigrationServer;
import app.form.FormCache;
import mapping.DataMappingDefinition;
import mapping.ProjectModel;
import mapping.ValueSetInclusionFilter;
import records.FieldValue;
import records.RecordSet;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the ValueSetFactory of each data mapping definition by its identifier.
 *
 */
public class ValueSetRegistry {
    /** List of factories by its mapping IDs */
    private final Map<String, ValueSetFactory> factories;
    private final FormCache context;
    private final MigrationServer server;
    private final MigrationServer migrationServer;

    /**
     * Constructor
     *
     * @param execution the execution providing the cache and connection
     * @throws Exception
     */
    public ValueSetRegistry(Execution execution) throws Exception {
        this.context = execution.getSourceCache();
        this.server = execution.getTargetConnection();

        this.migrationServer = execution.getTargetConnection();
        factories = new HashMap<>();
    }

    /**
     * Finds the factory with given identifier or null if not found
     *
     * @param identifier
     * @return the factory or null if not found
     */
    public ValueSetFactory getFactoryById(String identifier) {
        return factories.get(identifier);
    }

    /**
     * Gets the existing factory for this mapping ID or creates a new one
     *
     * @param valueSetDMD the ID mapping of the source
     * @param valueSetSize
     * @return a factory
     * @throws Exception if the factory cannot be created
     */
    public ValueSetFactory getOrCreateFactory(DataMappingDefinition valueSetDMD, int valueSetSize) throws Exception {
        ValueSetFactory factory = findFactory(valueSetDMD);
        if (factory == null) {
            factory = new ValueSetFactory(valueSetDMD, valueSetSize);
            factories.put(valueSetDMD.getIdentifier(), factory);
        }
        return factory;
    }

    /**
     * Finds an existing factory for the given mapping or null if not found
     *
     * @param valueSetDMD finds any existing value set
     * @return the factory or null if not found
     */
    public ValueSetFactory findFactory(DataMappingDefinition valueSetDMD) {
        return factories.get(valueSetDMD.getIdentifier());
    }

    /**
     * Gets the set of values associated with the inclusion filter
     *
     * @param inclusionFilterDefinition to collect
     * @return set of values or null if there is no factory for the filter
     */
    public Set<FieldValue> getInclusionValueSet(ValueSetInclusionFilter inclusionFilterDefinition) {
        
        ValueSetFactory valueSetFactory = null;
        switch (inclusionFilterDefinition.getFilterType()) {
            case FROM_MIGRATION:
                valueSetFactory = findFactory(inclusionFilterDefinition.getValueSetMapping());
                break;
        }
        
        if (valueSetFactory != null ) {
            return valueSetFactory.getValueSet(inclusionFilterDefinition.getValueSetSourceField());
        }
        return null;
    }

    /**
     * Used by the collection service after loading records
     * @param identifier to find the collection
     * @param sourceValues loaded records
     */
    public void collectValues(String identifier, RecordSet sourceValues) {
        ValueSetFactory factory = getFactoryById(identifier);
        if (factory != null) {
            factory.collectValues(sourceValues);
        }
    }

    /**
     * Removes the factory with the given identifier
     *
     * @param identifier to remove
     */
    public void removeFactoryById(String identifier) {
        factories.remove(identifier);
    }

    /**
     * Removes all factories
     */
    public void clearFactories() {
        factories.clear();
    }
    
    
    public boolean removeFactoryFor(DataMappingDefinition dmd) {
        ValueSetFactory t;
        t= factories.remove(dmd.getIdentifier());
        if (t != null) {
            return true;
        }
        return false;
    }

    /**
     * The collection dmd has finished collecting its values for its value set,
     *
     * @param project holding the form mappings
     * @param completedDmd
     * @return true if the completed dmd uses a value set from a migration and no later mapping uses it
     */
    public boolean finishMigration(ProjectModel project, DataMappingDefinition completedDmd) {
        // check if there are any DMDs after this one that also use the same value set
        if (completedDmd.getInclusionFilter().getFilterType() == ValueSetInclusionFilter.FilterType.FROM_MIGRATION) {
            DataMappingDefinition removeCandidate = completedDmd.getInclusionFilter().getValueSetMapping();
            if (removeCandidate != null) {

                String removeCandidateIdentifier = removeCandidate.getIdentifier();
                List<DataMappingDefinition> dmdList = project.getFormMappings();
                                    // Scan through all remaining mappings to see if any more depend on this map
                for (DataMappingDefinition dmd : dmdList.subList(dmdList.indexOf(completedDmd) + 1, dmdList.size())) {
                    if (dmd.getInclusionFilter().getFilterType() == ValueSetInclusionFilter.FilterType.FROM_MIGRATION) {
                        if (dmd.getInclusionFilter().getValueSetMapping().equals(removeCandidate)) {
                            return false;
                        }
                    }
                }

                factories.remove(removeCandidateIdentifier);
            }
            return true;
        }
        return false;
    }
}
