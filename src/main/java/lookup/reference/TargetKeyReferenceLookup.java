package lookup.reference;

import migration.MigrationServer;

import keycache.KeyMappingCache;
import keycache.KeyUtils;
import app.form.FieldDef;
import app.lookup.QueryLookup;
import mapping.LookupQuery;
import migration.error.CancelledException;
import migration.error.ConnectionException;
import migration.error.DuplicateIdException;
import records.FieldValue;
import records.Record;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Object for the resolution of target ids for target entries from their key values.
 * <p>
 * The target ids are either resolved through the ID cache, or, on demand,
 * through a query lookup on the target system.
 * Each resolved entry is registered by its key; different entries producing
 * the same key are rejected.
 */

public class TargetKeyReferenceLookup extends KeyMappingReferenceLookup
{
    private Record[] targetEntries;
    private final boolean onDemand;
    private final Map<String, Record> entriesByKey;
    private boolean allowNullKeys = false;
    private final String keySeparator = String.format("\u0000%s\u0000", targetServer.getNullValue());

    /**
     * Creates an instance of the TargetKeyReferenceLookup
     *
     * @param targetServer          Instance of target migration server
     * @param idCache        Instance of ID Cache
     * @param batchSize Max size of a batch that will be made
     * @param onDemandLookup True to resolve target ids through a query lookup on the target server
     * @throws Exception No key fields
     */
    public TargetKeyReferenceLookup(MigrationServer targetServer,
            KeyMappingCache idCache, int batchSize, boolean onDemandLookup)
            throws Exception
    {
        super(targetServer, idCache, batchSize);
        mappingMode = MappingMode.TARGET_KEY_TO_ID;
        this.onDemand = onDemandLookup;
        entriesByKey = new HashMap<>();
        mappingMode = MappingMode.TARGET_KEY_TO_ID;
    }

    @Override
    public int indexOf(Record dlr)
    {
        if (targetEntries == null) return -1;
        for (int i = 0; i < targetEntries.length; i++)
        {
            if(targetEntries[i] == dlr) return i;

        }
        return -1;
    }


    public void setTargetEntries(Record[] targetEntries) throws Exception {
        if (!(idCache instanceof KeyMappingCache))
        {
            throw new Exception("Key Mapping Cache expected for this type of reference lookup");
        }
        this.targetEntries = targetEntries;
        entriesByKey.clear();
        allowNullKeys = ((KeyMappingCache) idCache).allowsNullKeys();
        if (fieldsByName == null)
        {
            fieldsByName = new LinkedHashMap<>();
            FieldDef idField = metadata.getKeyField(idCache.getFormName());
            fieldsByName.put(idField.getName(), idField);
        }
        if (resolver == null)
        {
            resolver = QueryLookup.create(targetServer, targetServer, null, idCache.getFormName(),
                    referenceQuery, fieldsByName);
        }
        //set resolver entries
        resolver.setEntries(targetEntries);
    }


    @Override
    public void close()
    {
        targetEntries = null;
        entriesByKey.clear();
        fieldsByName = null;
        this.resolver.reset();
        resolver = null;
    }

    /**
     * Obtain the target id for a target entry from its key values.
     * When enabled, this calls a query lookup on target server to retrieve value on demand
     *
     * @param rIndex             Index of the present record in the bulk register
     * @param allowMultiMatching Allow method to proceed with first match, if a match condition register more than one match
     * @return Resolved Target ID
     * @throws Exception
     * @throws CancelledException  No Match was found
     * @throws DuplicateIdException   Multiple Match was found
     * @throws ConnectionException    Server Connect Error
     */
    @Override
    public String resolveValue(int rIndex, boolean allowMultiMatching)
            throws Exception, CancelledException, DuplicateIdException, ConnectionException
    {
        try
        {
            String id;
            if (!onDemand)
            {
                id = idCache4.resolveTargetId(targetEntries[rIndex], targetEntries[rIndex].getKeyRef(),
                        allowMultiMatching);
                registerEntry(targetEntries[rIndex].getKeyRef(), targetEntries[rIndex]);
            }
            else
            {
                id = resolver.getString(rIndex, allowMultiMatching
                        ?LookupQuery.ConcatMode.Use_First:LookupQuery.ConcatMode.Set_Null);
                registerEntry(targetEntries[rIndex].getKeyRef(), targetEntries[rIndex]);
            }
            return id;
        }
        catch (CancelledException nm)
        {
            registerEntry(targetEntries[rIndex].getKeyRef(), targetEntries[rIndex]);
            throw nm;
        } catch (ConnectionException nkm)
        {
            throw nkm;
        }
    }

    public void registerEntry(String sourceID, Record entry) throws DuplicateIdException, ConnectionException, Exception
    {
        String newKey = idCache4.entryKey(entry);
        //Keys with null values are rejected unless the cache allows them
        if (!allowNullKeys && KeyUtils.hasNullKey(newKey, keySeparator))
        {
            throw new ConnectionException(null);
        }
        registerKey(sourceID, newKey, entry);
    }

    public void registerKey(String sourceID, String key, Record entry) throws DuplicateIdException, Exception
    {
        Record duplicate = entriesByKey.get(key);
        if (duplicate == null || sourceID.equals(duplicate.getKeyRef()))
        {
            entriesByKey.put(key, entry);
        }
        else
        {//Reference Lookup does not permit Source Entries to generate matching keys
            throw new DuplicateIdException(duplicate.getEntryId(), duplicate.getKeyRef());
        }
    }

    @Override
    public FieldValue resolveRecord(int rIndex, String refFieldName, String resultFieldName, boolean allowMultiMatching)
            throws Exception, CancelledException, DuplicateIdException, ConnectionException
    {
        throw new UnsupportedOperationException("Reference Lookup of this type does not support retrieval from source field values");
    }

    @Override
    public String resolveFieldValue(int rIndex, String refFieldName, boolean allowMultiMatching)
            throws Exception, CancelledException, DuplicateIdException, ConnectionException
    {
        throw new UnsupportedOperationException("Reference Lookup of this type does not support retrieval from source field values");
    }
}
