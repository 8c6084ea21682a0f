/*
 * Models a named form on a migration server, with its type, a detail text, flags for source and
 * target mapping, string attributes and a map of FieldDef objects keyed by field name. Every field
 * accessor first calls loadFields, which asks the server for the map while it is still null and
 * caches it on the form. Virtual forms come with their map already filled, so the server is not
 * asked for them. Searches go through matchesFilter, and attribute keys starting with "H_" are
 * kept out of describe and out of default attribute lookups. Forms sort case-insensitively by name
 * and show in JavaFX through one-off string properties and an optional stringifier callback.
 */
package app.form;

import migration.MigrationServer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleStringProperty;
import javafx.util.Callback;

/**
 * Comparable is raw, so compareTo casts its argument to Form and fails with ClassCastException for
 * anything else.
 */
public class Form implements Comparable {
    public static final String LABEL_KEY = "Label";
    public static final String OWNER_KEY = "Owner";
    public static final String SCHEMA_KEY = "Schema";
    public static final String ID_KEY = "H_ID";
    public static final String SQL_KEY_FIELD_KEY = "H_SQL_KEY_FIELD"; // Name of the field which works as the key in SQL
    /**
     * Keys with the "H_" prefix, such as this one, ID_KEY and SQL_KEY_FIELD_KEY, count as hidden
     * attributes.
     */
    public static final String SUBCLASS_KEY = "H_Subclass";
    
    private final String name;
    private final String formType;
    
    
    private String detail;  // Other descriptive property 
    
    /**
     * When set, this callback's result replaces the name in toString and in displayProperty.
     */
    private Callback<Form, String> stringifier = null;
    private Map<String,String> attributes = null; 
    private Map<String,FieldDef> fieldMap = null;      // Lazily loaded
    private final MigrationServer server;
    private final boolean virtual;
    
    private final boolean supportsTarget;
    private final boolean supportsSource;
    private boolean highlighted = false;
  
    /**
     * Forms built here are never virtual.
     */
    public Form(MigrationServer server, String name, String formType, String detail, boolean supportsSrcMapping, boolean supportsTgtMapping) {
        this.name = name;

        this.formType = formType;
        this.detail = detail;
        this.server = server;
        
        this.attributes = new HashMap<>();
        
        virtual = false;
        this.supportsSource = supportsSrcMapping;
        this.supportsTarget = supportsTgtMapping;
        
    }
    
    /**
     * Builds a form equal to the original but bound to another server. The attribute map, the
     * field map and the stringifier are assigned rather than cloned, so both forms share them, and
     * a field map already loaded is not fetched again from newServer.
     */
    public static Form copyWithServer(Form original, MigrationServer newServer){
        Form frm = new Form(newServer, original.name, original.formType, original.detail, original.virtual, 
                original.supportsSource, original.supportsTarget);
        
        // Copy fields and other object structures in this class don't have 
        // any reference back to the MigrationServer, but the field map may have been 
        // loaded 
        frm.fieldMap = original.fieldMap; 
        frm.attributes = original.attributes;
        frm.stringifier = original.stringifier;

        return frm;
        
    }
    
    private Form(MigrationServer server, String name, String formType, String detail, boolean isVirtual,
            boolean supportsSrcMapping, boolean supportsTgtMapping) {
        this.name = name;
        this.formType = formType;
        this.detail = detail;
        
        this.server = server;
        this.attributes = new HashMap<>();
        this.virtual = isVirtual;
        
        this.supportsSource = supportsSrcMapping;
        this.supportsTarget = supportsTgtMapping;
        
    }
    
    /**
     * Builds a form of type "Virtual" that supports target mapping but not source mapping. Its
     * field map is filled from the given list, so loadFields never reaches the server for it. If
     * two fields share a name, the later one in the list replaces the earlier.
     */
    public static Form createVirtual(MigrationServer server, String name, String label, String description, 
            List<FieldDef> virtualFieldList) {

        Form frm = new Form(server, name, "Virtual", description, true, false, true);
        frm.setAttribute(LABEL_KEY, label);
        
        frm.fieldMap = new HashMap<>();
        for (FieldDef fld : virtualFieldList) {
            frm.fieldMap.put(fld.getName(), fld);
        }
       
        return frm;
        
    }   
    
    /**
     * A form counts as disabled exactly when it cannot be a mapping target, so a virtual form,
     * which supports targets, is never disabled.
     */
    public boolean isDisabled() {
        return !supportsTarget;
    }

    public boolean isNotCountable() {
        return isVirtual();
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public boolean isVirtual() {
        return this.virtual;
    }

     public boolean supportsTargetMapping() {
        return this.supportsTarget;
    }
    
    public boolean supportsSourceMapping() {
        return this.supportsSource;
    }
   
    public String getName() {
        return name;
    }
    
    public String getFormType() {
        return formType;
    }
    
    public String getDetail() {
        return detail;
    }
    
    public void setAttribute(String name, String value) {
        attributes.put(name, value);
    }
 
    /**
     * Hidden keys, those starting with "H_", give null unless includeHidden is true. A null name
     * skips that check and returns whatever the attribute map holds for it.
     */
    public String getVisibleAttribute(String name, boolean includeHidden) {
        String val;
        val = attributes.get(name);
        if (includeHidden || name == null || !name.startsWith("H_")) {
            return val;
        }
        return null;
    }
    public String getAttribute(String name) {
        
        return attributes.get(name);
    }
    
    /**
     * Gives null for an unknown name. The first call on a non-virtual form may go to the server.
     */
    public FieldDef getField(String fieldName) throws Exception {
        loadFields(server);
        return fieldMap.get(fieldName);
    }
    
    
    public boolean hasField(String fieldName) throws Exception {
        loadFields(server);
        return fieldMap.get(fieldName) != null;
    }
    
    /**
     * Names come back in the iteration order of the map the server returned, or of a HashMap for
     * virtual forms.
     */
    List<String> getFieldNames() throws Exception{
        loadFields(server);
        Iterator<String> iterator = fieldMap.keySet().iterator();
        List<String> fieldNames = new ArrayList<>(fieldMap.keySet().size());
        while (iterator.hasNext()) {
            fieldNames.add(iterator.next());
        }
        return fieldNames;
    }
    
    /**
     * Collects each field's label, which serves as its id here and in getFieldById, in map
     * iteration order.
     */
    List<String> getFieldIds() throws Exception{
        loadFields(server);
        Iterator<FieldDef> iterator = fieldMap.values().iterator();
        List<String> fieldIds = new ArrayList<>(fieldMap.keySet().size());
        while (iterator.hasNext()) {
            fieldIds.add(iterator.next().getLabel());
        }
        return fieldIds;
    }
    
    List<String> findFieldNames(String nameFilter, boolean mandatoryOnly, String typeFilter,  Set<String> excludeSet, Set<String>includeSet) throws Exception {
        String uFilter = null;
        if (nameFilter != null) {
            uFilter = nameFilter.toUpperCase();
        }
        loadFields(server);
        Iterator<Map.Entry<String, FieldDef>> iterator = fieldMap.entrySet().iterator();
        List<String> fieldNames = new ArrayList<>(fieldMap.keySet().size());
        while (iterator.hasNext()) {
            FieldDef field = iterator.next().getValue();
            // The match is case-insensitive. For example, "id" picks a field named "OrderId"
            // because "ORDERID" contains "ID".
            if (matchesFilter(field, nameFilter, mandatoryOnly, typeFilter, excludeSet, includeSet)) {
                 fieldNames.add(field.getName());
            }           
        }
        return fieldNames;
    }
    
    private Collection<FieldDef> getFieldValues() throws Exception {
        loadFields(server);
        return fieldMap.values();       
    }
    
    /**
     * A read-only view over the cached map's values, so later changes to that map show through it.
     */
    public Collection<FieldDef> getFields() throws Exception {
        return Collections.unmodifiableCollection(getFieldValues());       
    }
    
    List<FieldDef> findFields(String nameFilter, boolean mandatoryOnly, String typeFilter, Set<String> excludeSet, Set<String>includeSet) throws Exception {

        loadFields(server);
        Iterator<Map.Entry<String, FieldDef>> iterator = fieldMap.entrySet().iterator();
        List<FieldDef> fields = new ArrayList<>(fieldMap.keySet().size());
        while (iterator.hasNext()) {
            FieldDef field = iterator.next().getValue();
            if (matchesFilter(field, nameFilter, mandatoryOnly, typeFilter, excludeSet, includeSet)) {
                fields.add(field);
            }           
        }
        return fields;      
    }
    
    /**
     * Keeps the order of the requested names. Unknown names are left out without error, and a
     * repeated name yields a single entry.
     */
    public LinkedHashMap<String,FieldDef> getFieldsByName(Collection<String> fieldNames) throws Exception {
         LinkedHashMap<String,FieldDef> map = new LinkedHashMap<>();
         for (String fieldName: fieldNames) {
             FieldDef field = getField(fieldName);
             if (field != null) {
                  map.put(fieldName, field);
             }
         }
         return map;
    }
    
    public LinkedHashMap<String,FieldDef> getFieldMapByName() throws Exception {
         LinkedHashMap<String,FieldDef> map = new LinkedHashMap<>();
         for (String fieldName: getFieldNames()) {
             FieldDef field = getField(fieldName);
             if (field != null) {
                  map.put(fieldName, field);
             }
         }
         return map;
    }
    
     /**
      * Labels go through getFieldById, a linear scan that returns the first match. If two fields
      * share a label, the map holds one entry for it, pointing at the first field found.
      */
     public LinkedHashMap<String,FieldDef> getFieldMapById() throws Exception {
         LinkedHashMap<String,FieldDef> map = new LinkedHashMap<>();
         for (String fieldId: getFieldIds()) {
             FieldDef field = getFieldById(fieldId);
             if (field != null) {
                  map.put(fieldId, field);
             }
         }
         return map;
     }
    
    /**
     * Unlike getFieldsByName, a missing name is an error here. The first unknown name throws with
     * a message naming it and this form, and repeated names give repeated list entries.
     */
    public List<FieldDef> getFieldList(List<String> fieldNameList) throws Exception {

        List<FieldDef> fieldObjList = new ArrayList<>();
        
        loadFields(server);
        
        for (String fieldName : fieldNameList) {
            FieldDef field = getField(fieldName);
                       
            if (field != null) {
                fieldObjList.add(field);
             } else {
                throw new Exception(String.format("%s not found in %s", fieldName, this.name));
            }
        }
        return fieldObjList;
    }
    
    public List<FieldDef> getAllFields() throws Exception {
        List<FieldDef> fieldList = new ArrayList<>();
        loadFields(server);
        // With every filter null or false, matchesFilter accepts each field, so this returns all
        // of them.
        return  findFields(null, false, null, null, null);    
    }
    
    public void setDetail(String detail) {
        this.detail = detail;
    }
    
    public void setStringifier(Callback stringifier) {
        this.stringifier = stringifier;
    }
    
    /**
     * Case-insensitive. If this name is null the result is -1 even when the other name is null
     * too.
     */
    public int compareByName(Form other) {
        if (name == null) {
            return -1;
        }
        if (other.name == null) {
            return  1;
        }
        return name.compareToIgnoreCase(other.name);
    }
    
    /**
     * Loads at most once per form while the map is non-null. A form copied with copyWithServer
     * shares the result with its original.
     */
    private Map<String,FieldDef> loadFields(MigrationServer server) throws Exception {
        if (fieldMap == null) {
            this.fieldMap = server.getFields(this.name);
        }
        return fieldMap;    
    }
    
    /**
     * Each test runs only while the field is still included. A name filter keeps a field if it is
     * a case-insensitive substring of the name, label or kind. A type filter drops the field only
     * when its catalog name is non-null and differs, ignoring case. mandatoryOnly keeps just
     * fields where isSystem is true. excludeSet drops listed names, and includeSet keeps only
     * listed names.
     */
    private boolean matchesFilter (FieldDef field, String nameFilter, 
            boolean mandatoryOnly, String typeFilter, 
            Set<String> excludeSet, Set<String>includeSet) {
        boolean include = true;
        
        String uNameFilter = null;
        if (nameFilter != null){
            uNameFilter = nameFilter.toUpperCase();
        }
        
        if (uNameFilter != null) {
            include = false;
            if (field.getName() != null && field.getName().toUpperCase().contains(uNameFilter)) {
                include = true;
            }
            if (field.getLabel() != null && field.getLabel().toUpperCase().contains(uNameFilter)) {
                include = true;
            }
            if (field.getKind() != null && field.getKind().toUpperCase().contains(uNameFilter)) {
                include = true;
            } 
        }
        if (include && typeFilter != null && field.getCatalogName() != null
                && !field.getCatalogName().equalsIgnoreCase(typeFilter)) {
            include = false;
        }
        if (include && mandatoryOnly && !field.isSystem()) {
            include = false;
        }
        if (include && excludeSet != null && excludeSet.contains(field.getName())) {
            include = false;
        }
        if (include && includeSet != null && !includeSet.contains(field.getName())) {
            include = false;
        } 
        return include;
    }
    
    /**
     * Each of these property methods returns a new, unbound property holding the current value, so
     * later changes to the form do not reach a property fetched earlier.
     */
    public Property nameProperty() {
        return new SimpleStringProperty(this.name);
    }
    
    public Property displayProperty() {
        return new SimpleStringProperty(this.toString());
    }
    
    public Property detailProperty() {
        return new SimpleStringProperty(this.detail);
    }
    
    public Property formTypeProperty() {
        return new SimpleStringProperty(this.formType);
    }
    
    /**
     * Builds one line per item. The name line always comes first, so the builder is never empty
     * when its final character, the end of the last line separator, is removed.
     */
    public String describe() {
        StringBuilder str;
        str = new StringBuilder();
        str.append(String.format("Name: %s%n", name));
        if (formType != null && !formType.isEmpty()) {
            str.append(String.format("Type: %s%n", formType));
        }
        // print all visible attributes
        for (String key : attributes.keySet()) {
            // Same hiding rule as getVisibleAttribute. Attribute lines follow HashMap iteration
            // order.
            if (!key.startsWith("H_")){
                str.append(String.format("%s: %s%n", key, attributes.get(key)));
            }
        }
        if (detail != null && ! detail.isEmpty()) {
            str.append(String.format("Other Properties: %s%n", detail));
        }
        str.delete(str.length() - 1, str.length());
        return str.toString();
    }
    
    @Override
    public String toString() {
        if (this.stringifier == null) {
            return name;
        } else {
            return stringifier.call(this);
        }
    }
    
    /**
     * Scans the values in iteration order and returns the first field whose label equals the id,
     * or null if none does.
     */
    public FieldDef getFieldById(String id) throws Exception {
        for (FieldDef field : getFieldValues()) {
            if (field.getLabel().equals(id)) {
                return field;
            }
        }
        return null;
    }
    
    /**
     * Iterates the cached map's values directly rather than a copy.
     */
    public Iterator<FieldDef> fieldIterator() throws Exception {
        loadFields(server);
        return fieldMap.values().iterator();       
    }
    
    
    /**
     * Predicate used to pick forms. The factories below return filters that read the form's
     * private flags directly.
     */
    public interface FormFilter {
        public boolean accept(Form form);
    }
    
    
    public static FormFilter nonVirtualFilter() {
        return new FormFilter(){
            @Override
            public boolean accept(Form form) {
                return !form.virtual;
            }        
        };
    }
    
    public static FormFilter supportsTargetFilter() {
        return new FormFilter(){
            @Override
            public boolean accept(Form form) {
                return form.supportsTarget;
            }        
        };
    }
    
    public static FormFilter supportsSourceFilter() {
        return new FormFilter(){
            @Override
            public boolean accept(Form form) {
                return form.supportsSource;
            }        
        };
    }
    
    /**
     * Delegates to compareByName, so natural ordering is by name, ignoring case.
     */
    @Override
    public int compareTo(Object other) {
        return compareByName((Form) other);
    }
   
}
