package keycache;

import app.execution.MappingProcessor;
import migration.error.CancelledException;
import migration.error.ConnectionException;
import migration.error.DuplicateIdException;
import app.form.FieldDef;
import app.form.Form;
import mapping.FieldMapping;
import mapping.KeyMapping;
import migration.MigrationServer;
import app.idlookup.IdLookup;
import migration.reference.ReferenceLookup;
import records.FieldValue;
import records.Record;
import records.RecordSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds two lookups of target matches: by composite key (targetToRef) and by source entry ID
 * (sourceToRef). Both maps often hold the same ReferenceData instance, so a status change made
 * through one map is seen through the other.
 */
public class KeyMappingCache extends BaseCache {

    /**
     * Target to Reference data objects
     */
    // Data Structure represents a many to one composite key by combining an array of Integers representing the keyFields
    // (ex. [id, letter, number 2, aux 3, alias 2, aux 1, aux 2]) then once built concatenates them to form a singular key
    private Map<String, ReferenceData> targetToRef;
    /**
     * Also caches NO_MATCH results, so a source ID that failed once is not looked up again until
     * reset or initMaps.
     */
    private Map<String, ReferenceData> sourceToRef;

    protected enum MatchType {
        NO_MATCH,
        UNIQUE_MATCH,
        MULTI_MATCH
    }

    // Stores the index of each reference field in the full field list
    private Map<String, Integer> refFieldIndexes = null;

    private List<String> refFieldNames;
    private List<String> keyFieldNames;
    private Map<String, Integer> keyFieldIndexes;
    private Integer[] refIndexes = null;
    private Integer[] keyIndexes = null;
    private final MappingProcessor transformFactory;
    private final IdLookup sourceKeyFactory;
    private ReferenceLookup refLookup;
    private boolean loaded = false;
    private final boolean allowsNullKeys;
    private final MigrationServer targetServer;
    /**
     * The server's null value wrapped in the '\0' key separators, so hasNullKey matches it only as
     * a whole key component.
     */
    private final String nullKeyMarker;

    /**
     * Creates a Key Mapping to be used for IDs that come from more than one field. For example, if the Source database has
     * locations having both a store and a department identifier, and if the target database is based on a single field
     * key, such as an entry id, then one approach is to use a key mapping to look up the key based on a match with
     * matches in a related locations table. This relationship is specified by creating a concatenation of values in each
     * map of source to target fields, using the select statement to specify multiple fields as reference data to
     * facilitate targetId or targetValues lookups, then matching the keys against those in the cache, to retrieve the
     * targetId to use to look up the value for the related target field that matches the specified target field in the
     * mapping. Because the targetId is resolved at this time, the target field may be any field in the target form.
     *
     * @param sourceServer   The {@link MigrationServer} for the source database
     * @param targetServer   The {@link MigrationServer} for the target database
     * @param srcFormId      ID for the source form corresponding to this map
     * @param tgtFormId      ID for the target form corresponding to this map
     * @param fieldMapId     ID of the mapping that defines the list of source and target fields
     * @param keyMapping     The {@link KeyMapping} representing a list of non-standard fields used to calculate the
     *                       migrated IDs for this mapping as well as the fields needed from the source in order to
     *                       calculate the keys.
     * @param tf             The configurable element that converts source field values into target field values if
     *                       needed
     */
    public KeyMappingCache(MigrationServer sourceServer, MigrationServer targetServer,
                           String srcFormId, String tgtFormId, String fieldMapId, KeyMapping keyMapping, MappingProcessor tf) throws Exception {
            super(srcFormId, tgtFormId, fieldMapId);
            this.targetServer = targetServer;
            this.nullKeyMarker = String.format("\0%s\0", targetServer.getNullValue());
            // Only KeyType.Mappings is supported; other types are rejected before any field or
            // lookup is built.
            if (keyMapping.getKeyType() != KeyMapping.KeyType.Mappings)
                throw new Exception("Mismatch of Key Mapping Type");
            this.keyMapping = keyMapping;
            // Must be set before the loop below, which reads the target form through it.
            this.transformFactory = tf;
            // Collects the source fields needed to build the key
            Form srcFrmObj = sourceServer.getCache().getForm(this.sourceForm);
            LinkedHashMap<String, FieldDef> sourceFields = new LinkedHashMap<>();
            for (String keyFldSrcName : keyMapping.getRequiredFields()) {
                FieldDef keyFldSrc = srcFrmObj.getField(keyFldSrcName);
                sourceFields.put(keyFldSrcName, keyFldSrc);
            }
            // Fetches only the required source fields for a source ID. keyFor and resolveKeyValues
            // depend on it.
            this.sourceKeyFactory = IdLookup.create(sourceServer.getCache().getConnection(), srcFormId, sourceFields);
            this.allowsNullKeys = keyMapping.isAllowNullKeyValues();
            // keyMappings and keyDataTypes are parallel to getMappingFields(): slot i of each
            // describes the same mapping.
            this.keyMappings = new FieldMapping[keyMapping.getMappingFields().size()];
            this.keyDataTypes = new int[keyMapping.getMappingFields().size()];
            for (int i=0; i<keyMapping.getMappingFields().size(); i++){
                keyMappings[i] = keyMapping.getMappingFields().get(i);
                // Stores the target field's getPosition(), which buildKeyValues passes as the
                // second FieldValue argument.
                keyDataTypes[i] = transformFactory.getTargetForm().getField(keyMappings[i].getTargetField()).getPosition();
            }
    }

    /**
     * This method generates a key for the collection map based on a matching transformed source field(s) value(s)
     *
     * @param sourceID source entry id of the target entry
     * @return String containing the key value(s)
     */
    public String keyFor(String sourceID) throws Exception, CancelledException {
        // Builds a key of the form "\0v1\0v2\0" from the mapped values. A lookup in targetToRef
        // hits only if these render, in the same order, as the strings buildServerKey produced
        // from the target key fields.
        Record sourceKeyValues = this.sourceKeyFactory.lookup(sourceID);
        return KeyUtils.buildKeyFromMappings(transformFactory, sourceKeyValues, keyMapping.getMappingFields());
    }

    private KeyMapping keyMapping;
    private FieldMapping[] keyMappings;
    private int[] keyDataTypes;

    /**
     * A null source ID cancels before any lookup is attempted.
     */
    public FieldValue[] resolveKeyValues(String sourceID) throws Exception, CancelledException {
        if (sourceID==null)
            throw new CancelledException();
        Record sourceKeyValues = this.sourceKeyFactory.lookup(sourceID);
        return KeyUtils.buildKeyValues(transformFactory, sourceKeyValues, keyMappings, keyDataTypes);
    }

    @Override
    public boolean isLoaded(){
        return loaded;
    }

    // Loads the list of possible target values from the target data using the given reference and key fields.
    public void loadTargets(RecordSet targetData, boolean allowDuplicates,
                            Collection<String> refFields, Collection<String> keyFields) throws Exception {
        // Replaces both maps, so any earlier source results are dropped. Both maps are pre-sized
        // to the row count.
        initMaps(targetData.size(), refFields, keyFields, targetData.getFieldNames());
        String key;
        ReferenceData duplicate;
        for (Record d : targetData.entryCollection()) {
            // build the key based on the key fields
            key = (KeyUtils.buildServerKey(targetServer, d, keyIndexes));
            boolean keyHasNulls = KeyUtils.hasNullKey(key, nullKeyMarker);
            // put returns the value previously associated with the key, if any
            duplicate = targetToRef.put(key, new ReferenceData(d, refIndexes, MatchType.UNIQUE_MATCH, keyHasNulls));
            // A second row with the same key but a different entry ID turns the key into
            // MULTI_MATCH and keeps the first row's ID and values. For example, rows A then B
            // under "\0x\0" leave MULTI_MATCH with targetId A. The same entry ID seen twice stays
            // UNIQUE_MATCH.
            if (duplicate != null && !duplicate.targetId.equals(d.getEntryId())) {
                targetToRef.put(key, new ReferenceData(duplicate.targetId, duplicate.targetValues,
                        MatchType.MULTI_MATCH, keyHasNulls));
            } else
                targetToRef.put(key, new ReferenceData(d, refIndexes, MatchType.UNIQUE_MATCH, keyHasNulls));
        }
        // Set only after every row is indexed. The lookup methods fall back to targetToRef only
        // once this is true.
        this.loaded = true;
    }

    public void initMaps(int initialSize, Collection<String> refFields, Collection<String> keyFields, List<String> allFields) throws Exception {
        this.targetToRef = new HashMap<>(initialSize);
        this.sourceToRef = new HashMap<>(initialSize);
        buildIndexes(refFields, keyFields, allFields);
    }

    /**
     * Fields absent from allFields are dropped, and a repeated name keeps one slot. Insertion
     * order is kept, so refIndexes[i] and refFieldNames[i] name the same field. For example,
     * refFields [b, z] with allFields [a, b, c] gives refIndexes [1] and refFieldNames [b].
     */
    public void buildIndexes(Collection<String> refFields, Collection<String> keyFields, List<String> allFields) throws Exception {
        // Finds the index of each refFields in allFields
        refFieldIndexes = indexFields(refFields, allFields);
        // Finds the index of each keyFields in allFields
        keyFieldIndexes = indexFields(keyFields, allFields);
        // Creates an array of indexes from indexes of each refField
        refIndexes = refFieldIndexes.values().toArray(new Integer[0]);
        // Creates an array of indexes from indexes of each keyField
        keyIndexes = keyFieldIndexes.values().toArray(new Integer[0]);
        refFieldNames = new ArrayList<>(refFieldIndexes.keySet());
        keyFieldNames = new ArrayList<>(keyFieldIndexes.keySet());
        // Built from the surviving names only.
        refLookup = ReferenceLookup.create(targetServer, this.targetForm, refFieldNames, keyFieldNames);
    }

    public String[] getRefFieldNames() {
        return refFieldNames.toArray(new String[0]);
    }

    /**
     * The entry must have the same field layout as the data given to loadTargets, because
     * refIndexes are applied to it. Always returns true.
     */
    @Override
    public boolean loadEntry(String sourceID, Record entry) throws Exception {
        // Builds a key base on the keyMapping field value(s) of the source entry (IMPORTANT: key)
        String newKey = KeyUtils.buildKeyByFields(entry, keyMapping.getMappingFieldNames());
        boolean keyHasNulls = KeyUtils.hasNullKey(newKey, nullKeyMarker);
        // Retrieves the reference variables for all entries that match the key
        ReferenceData duplicate = targetToRef.get(newKey);
        ReferenceData refData;
        // If the duplicate entry is not equal to the target entry, the status is MULTI_MATCH
        if (duplicate != null && !duplicate.targetId.equals(entry.getEntryId())) {
            // Keeps the earlier target's ID and values. Only the status changes to MULTI_MATCH.
            refData = new ReferenceData(duplicate.targetId,duplicate.targetValues, MatchType.MULTI_MATCH, keyHasNulls);
            // iterate through the sourceToRef map and convert all matches against the same reference data to multi
            for (Map.Entry<String, ReferenceData> mapEntry : sourceToRef.entrySet()) {
                // Identity comparison is enough because sourceToRef values are the same instances
                // stored in targetToRef. Each collision scans the whole map.
                if (mapEntry.getValue() == duplicate) {
                    mapEntry.setValue(refData);
                }
            }
        }
        // otherwise set the status to Unique Match overwriting the existing entry
        else {
            refData = new ReferenceData(entry, refIndexes, MatchType.UNIQUE_MATCH, keyHasNulls);
        }
        // maps sourceID to the current reference data with status of match, no match or multiple match
        sourceToRef.put(sourceID,refData);
        // maps to the current reference data with status of match, no match or multiple match
        targetToRef.put(newKey, refData);
        return true;
    }

    public String entryKey(Record entry) {
        // Builds a key base on the keyMapping field value(s) of the source entry (IMPORTANT: key)
        return KeyUtils.buildKeyByFields(entry, keyMapping.getMappingFieldNames());
    }

    public void cacheEntries(Record[] targetEntries) throws Exception {
        // Only entries that have been written are cached
        for (Record record : targetEntries) {
            String sourceID = record.getKeyRef();
            // Records not yet written are skipped. The source ID comes from getKeyRef.
            if (record.isWritten()) {
                loadEntry(sourceID, record);
            }
        }
    }

    /**
     * Same rules as loadEntry, except the values array is stored as given. getReferenceValue later
     * indexes it by refFieldNames position.
     */
    public boolean putMatch(String sourceID, String targetID, String key, FieldValue[] targetResultValues) throws Exception {
        // Retrieves the reference variables for all entries that match the key
        boolean keyHasNulls = KeyUtils.hasNullKey(key, nullKeyMarker);
        ReferenceData duplicate = targetToRef.get(key);
        ReferenceData refData;
        // If the duplicate entry is not equal to the target entry, the status is MULTI_MATCH
        if (duplicate != null && !duplicate.targetId.equals(targetID)) {
            refData = new ReferenceData(duplicate.targetId, duplicate.targetValues, MatchType.MULTI_MATCH, keyHasNulls);
            // iterate through the sourceToRef map and convert all matches against the same reference data to multi
            for (Map.Entry<String, ReferenceData> mapEntry : sourceToRef.entrySet()) {
                if (mapEntry.getValue() == duplicate) {
                    mapEntry.setValue(refData);
                }
            }
        }
        // otherwise set the status to Unique Match
        else
            refData = new ReferenceData(targetID, targetResultValues, MatchType.UNIQUE_MATCH, keyHasNulls);
        // maps sourceID to the current reference data with status of match, no match or multiple match
        sourceToRef.put(sourceID, refData);
        // maps to the current reference data with status of match, no match or multiple match
        targetToRef.put(key, refData);
        return true;
    }

    /**
     * Updates sourceToRef only. The key map is left untouched and the entry is never flagged as
     * having null keys.
     */
    protected boolean addUniqueEntry(String sourceID, Record entry) throws Exception {
        ReferenceData refData = new ReferenceData(entry, refIndexes, MatchType.UNIQUE_MATCH, false);
        sourceToRef.put(sourceID, refData);
        return true;
    }

    /**
     * Never overwrites an existing result. Returns false if the source ID is already present.
     */
    public boolean addNoMatch(String sourceID) throws Exception {
        if (!sourceToRef.containsKey(sourceID)) {
            // The null first argument selects the Record constructor because keyIndexes is
            // Integer[]. That constructor forces NO_MATCH and hasNullKeys false.
            ReferenceData refData = new ReferenceData(null, keyIndexes, MatchType.NO_MATCH, false);
            sourceToRef.put(sourceID, refData);
            return true;
        }
        return false;
    }

    public boolean markMultiMatch(String sourceID) {
        ReferenceData refData = sourceToRef.get(sourceID);
        if (refData != null) {
            // Changes the shared instance in place, so every map slot that refers to it also
            // becomes MULTI_MATCH.
            refData.status = MatchType.MULTI_MATCH;
            return true;
        }
        return false;

    }

    /**
     * This method returns the value for a specified target field for the lookup table record matched using the key
     * by looking up the matching target id using the key mapping, then finding the header for the requested field,
     * returning the field value for the first row whose id field equals the id specified,
     * so this method will report just the first of multiple identified references,
     * which is probably fine since its objective is to find the ID of the matching entry.
     *
     * @param sourceID          The ID in the source that will be mapped to the target.
     *                          This value will be pulled from the source data table.
     * @param fieldName         the target field whose value is to be mapped to the target database
     * @param allowMultiMatch   Whether to allow multiple matches or throw DuplicateIdException
     * @return value for the field name provided from the lookup table
     */
    public FieldValue getFieldValue(String sourceID, String fieldName, boolean allowMultiMatch) throws Exception, CancelledException, DuplicateIdException, ConnectionException {
        // Order: cached result first, then (only after loadTargets) a key lookup, then a NO_MATCH
        // record so that later calls skip building the key.
        ReferenceData trd = sourceToRef.get(sourceID);
        if (trd == null) {
            // Before loading, the call cancels without caching anything, so a later call after
            // loading can still match.
            if (!isLoaded())
                throw new CancelledException();
            trd = targetToRef.get(keyFor(sourceID));
            if (trd!=null)
                sourceToRef.put(sourceID, trd);
        }
        // if key is still null, then there was no match
        if (trd == null) {
            // enters source id into sourceToRef with no match
            sourceToRef.put(sourceID, new ReferenceData(null, keyIndexes, MatchType.NO_MATCH, false));
            // keyFor may also throw. In that case nothing is cached.
            throw new CancelledException();
        }
        // The multi-match check runs before the null-key check. For MULTI_MATCH the values come
        // from the first target.
        if (trd.status != MatchType.NO_MATCH) {
            String targetID = trd.targetId;
            if (trd.status == MatchType.MULTI_MATCH && !allowMultiMatch)
                throw new DuplicateIdException(targetID);
            if (trd.hasNullKeys && !allowsNullKeys) {
                throw new ConnectionException(targetID);
            }
            return getReferenceValue(trd, fieldName);
        }
        throw new CancelledException();
    }

    /**
     * Returns false without caching while not loaded. A failed key build counts as no match and is
     * cached as NO_MATCH.
     */
    public boolean hasMatch(String sourceID, boolean allowMultiMatch) throws Exception {
        ReferenceData trd = sourceToRef.get(sourceID);
        if (trd == null) {
            if (!isLoaded())
                return false;
            String key = null;
            try {
                key = keyFor(sourceID);
                trd = targetToRef.get(key);
            } catch (CancelledException cancelled){
                // no key could be built; treated as no match
            }
            if (trd!=null)
                sourceToRef.put(sourceID, trd);
        }
        if (trd == null) {
            // enters source id into sourceToRef with no match
            sourceToRef.put(sourceID, new ReferenceData(null, keyIndexes, MatchType.NO_MATCH, false));
            return false;
        }
        // MULTI_MATCH counts as a match here.
        return trd.status != MatchType.NO_MATCH;
    }

    private FieldValue getReferenceValue(ReferenceData trd, String fieldName)
            throws Exception {
        int index = refFieldNames.indexOf(fieldName);
        // The bounds check covers arrays stored by putMatch, whose length need not equal the
        // number of reference fields.
        if (index >= 0 && index<trd.targetValues.length)
            return trd.targetValues[index];
        throw new Exception("Value not found in key mapping cache reference data [" + fieldName + "]");
    }

    public boolean containsSource(String id) throws Exception {
        return sourceToRef.containsKey(id);
    }

    @Override
    public int getLoadOrder() throws Exception {
        return 1;
    }

    /**
     * The loaded flag and the indexes are kept. After reset, lookups still fall back to the
     * now-empty targetToRef.
     */
    @Override
    public void reset() throws Exception {
        if (targetToRef != null)
            targetToRef.clear();
        if (sourceToRef != null)
            sourceToRef.clear();
    }

    /**
     * The key is rebuilt from targetDataEntry with keyIndexes, so that record must have the layout
     * used in loadTargets.
     */
    public String resolveTargetId(Record targetDataEntry, String sourceID, boolean allowsMultiMatch) throws Exception, CancelledException, DuplicateIdException, ConnectionException {
        String key = "";
        boolean keyContainsNull = false;
        // For a result that is already cached, keyContainsNull stays false, so the null-key check
        // below never applies to it.
        ReferenceData trd = sourceToRef.get(sourceID);
        // Backup plan is to rebuild the key to see if it matches.
        // This could pose a speed issue if errors occur return for referenced fields in combination with calculated keys.
        if (trd == null && targetDataEntry != null) {
            // Since entry key fields were to be used, form a key based on the values from the associate database
            key = (KeyUtils.buildServerKey(targetServer, targetDataEntry, keyIndexes));
            keyContainsNull = KeyUtils.hasNullKey(key, nullKeyMarker);
            trd = targetToRef.get(key);
            if (trd == null) {
                // The flag passed here is dropped, because a null entry always stores hasNullKeys
                // false. The null-key error is raised directly below instead.
                sourceToRef.put(sourceID, new ReferenceData(null, keyIndexes, MatchType.NO_MATCH, keyContainsNull));
                if (!allowsNullKeys && keyContainsNull) {
                    throw new ConnectionException(null);
                }
                throw new CancelledException();
            }
            sourceToRef.put(sourceID, trd);
            // On a hit, the stored flag replaces the one computed from this record.
            keyContainsNull = trd.hasNullKeys;
        }
        if (trd == null) {
            sourceToRef.put(sourceID, new ReferenceData(null, keyIndexes, MatchType.NO_MATCH, keyContainsNull));
            throw new CancelledException();
        }
        if (trd.status != MatchType.NO_MATCH) {
            String targetID = trd.targetId;
            if (trd.status == MatchType.MULTI_MATCH && !allowsMultiMatch)
                throw new DuplicateIdException(targetID);
            if (keyContainsNull && !allowsNullKeys) {
                throw new ConnectionException(targetID);
            }
            return targetID;
        }
        if (keyContainsNull && !allowsNullKeys) {
            throw new ConnectionException(null);
        }
        throw new CancelledException();
    }

    /**
     * Reads the cache only, with no fallback. For MULTI_MATCH it returns the first target's ID
     * without any check.
     */
    public String getTargetId(String sourceID) throws Exception, CancelledException {
        ReferenceData trd = sourceToRef.get(sourceID);
        if (trd == null)
            throw new CancelledException();
        if (trd.status != MatchType.NO_MATCH) {
            return trd.targetId;
        }
        throw new CancelledException();
    }

    public String lookupTargetId(String sourceID, boolean allowMultiMatch) throws Exception, CancelledException, DuplicateIdException, ConnectionException {
        ReferenceData trd = sourceToRef.get(sourceID);
        if (trd == null) {
            // Before loading, the target is queried through refLookup, and resolveReference caches
            // its own result.
            if (!isLoaded())
                trd = resolveReference(sourceID);
            else {
                trd = targetToRef.get(keyFor(sourceID));
                if (trd!=null)
                    sourceToRef.put(sourceID, trd);}
        }
        // A null from resolveReference (a cancelled key build) is recorded here as NO_MATCH.
        if (trd == null) {
            sourceToRef.put(sourceID, new ReferenceData(null, keyIndexes, MatchType.NO_MATCH, false));
            throw new CancelledException();
        }
        if (trd.status != MatchType.NO_MATCH) {
            String targetID = trd.targetId;
            // For a multi-match found through refLookup, targetId is null.
            if (trd.status == MatchType.MULTI_MATCH && !allowMultiMatch)
                throw new DuplicateIdException(targetID);
            if (trd.hasNullKeys && !allowsNullKeys) {
                throw new ConnectionException(targetID);
            }
            return targetID;
        }
        throw new CancelledException();
    }

    public Set<String> getSourceKeyFields() {
        return keyMapping.getRequiredFields();
    }

    public MappingProcessor getTransformFactory(){
        return transformFactory;
    }

    public KeyMapping getKeyMapping(){
        return keyMapping;
    }

    /**
     * Snapshot of one target match. targetId, targetValues and hasNullKeys are fixed; only status
     * changes.
     */
    private class ReferenceData {

        protected final String targetId; // The target entry ID for this ReferenceData. This is an unchanging value.
        protected final FieldValue[] targetValues; // The target values to use in the source to target field value mapping.
        // Ex.) Aux RIDs being used from target to source.
        protected final boolean hasNullKeys; // The resolved target reference values will be used for a key that has null values.
        protected MatchType status; // The match status (NO_MATCH, UNIQUE_MATCH, MULTI_MATCH) for this ReferenceData. Status is needed by the cache.
        //  The status remains fluid and is used in conjunction with targetToRef or sourceToRef to detect and mark multiple matches.

        // ReferenceData captures the data from the target from the key to make the link to the source data.
        // It is constructed from the targetEntry with only the referenced field data being kept.
        // This new data structure protects against later target record changes.
        protected ReferenceData(Record targetEntry, Integer[] referenceDataIndexes, MatchType refStatus, boolean hasNullKeyValues) {
            // If there is no targetEntry then there is no match. The key cannot be found in the target data.
            if (targetEntry == null) {
                // With no entry, the result is always NO_MATCH, whatever status and flag are
                // passed.
                this.status = MatchType.NO_MATCH;
                this.targetId = null;
                this.targetValues = null;
                this.hasNullKeys = false;
            }
            // This ReferenceData links to the target data. It has a targetId and targetValues like the source.
            else {
                this.targetId = targetEntry.getEntryId();
                // Keeps only the values at the given indexes, in index order, so targetValues[i]
                // matches refFieldNames[i].
                this.targetValues = new FieldValue[referenceDataIndexes.length];
                for (int i = 0; i < referenceDataIndexes.length; i++) {
                    targetValues[i] = targetEntry.getValue(referenceDataIndexes[i]);}
                this.status = refStatus;
                this.hasNullKeys = hasNullKeyValues;
            }
        }

        /**
         * The array is stored as given, not copied.
         */
        protected ReferenceData(String targetID, FieldValue[] targetValues, MatchType refStatus, boolean hasNullKeyValues) {
            this.targetId = targetID;
            this.targetValues = targetValues;
            this.status = refStatus;
            this.hasNullKeys = hasNullKeyValues;
        }
    }

    private Map<String,Integer> indexFields(Collection<String> subsetFieldList, List<String> allFieldList) {
        Map<String, Integer> map = new LinkedHashMap<>();
        for (String fieldName : subsetFieldList) {
            // indexOf takes the first occurrence. Names that are not found are skipped.
            int newIndex = allFieldList.indexOf(fieldName);
            if (newIndex>=0)
                map.put(fieldName, newIndex);
        }
        return map;
    }

    public List<String> getTargetKeyFields(){
        return keyMapping.getMappingFieldNames();
    }

    public List<String> getRefFieldList() {
        return refFieldNames;
    }

    public boolean allowsNullKeys() {
        return allowsNullKeys;
    }

    /**
     * The key is built from the same mapped values sent to refLookup, in the "\0v1\0v2\0" form,
     * and is stored in targetToRef through putMatch.
     */
    private ReferenceData resolveReference(String sourceID) throws Exception, CancelledException {
        String key;
        try {

            FieldValue[] tgtValues = resolveKeyValues(sourceID);
            key = KeyUtils.buildKeyFromValues(tgtValues);
            MigrationServer.MatchResult rLookup = refLookup.match(tgtValues);
            // Zero matches is cached as NO_MATCH. Several matches are cached as MULTI_MATCH with a
            // null targetId. If a result already exists, markMultiMatch changes that result
            // instead.
            switch (rLookup.matchCount) {
                case 0:
                    this.addNoMatch(sourceID);
                    return sourceToRef.get(sourceID);
                case 1:
                    this.putMatch(sourceID, rLookup.entry.getEntryId(), key, rLookup.entry.getValueArray());
                    return sourceToRef.get(sourceID);
                default:
                    this.addNoMatch(sourceID);
                    this.markMultiMatch(sourceID);
                    return sourceToRef.get(sourceID);
            }
        } catch (CancelledException cancelled) {
            // A cancelled key build caches nothing here. The caller records NO_MATCH.
            return null;
        }
    }

}
