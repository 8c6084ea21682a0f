/*
 * Resolves references for a batch of source records by mapping an id to a target id through a
 * CacheNames cache; the id comes from each record or from one of its named fields. The
 * useSecondaryId flag is fixed at construction and picks whether the id is looked up as a
 * secondary (link) id or as a source id. setSourceEntries checks the cache type, loads the cache
 * if needed and stores the array that rIndex indexes, so it must run before any resolve call.
 */
package lookup.reference;

import migration.MigrationServer;

import keycache.CacheNames;
import migration.error.CancelledException;
import migration.error.ConnectionException;
import migration.error.DuplicateIdException;
import records.FieldValue;
import records.Record;

public class IdMappingReferenceLookup extends ReferenceLookup
{
    private CacheNames idCache3;
    /**
     * True maps by the record's link id via getTargetIdBySecondary; false maps by its entry id via
     * getTargetIdBySource.
     */
    private final boolean useSecondaryId;
    protected Record[] sourceEntries;

    public IdMappingReferenceLookup(MigrationServer tgtServer, CacheNames idCache, boolean useSecondaryId, int batchSize) throws Exception
    {
        super(tgtServer, idCache, batchSize);
        this.idCache3 = idCache;
        this.useSecondaryId = useSecondaryId;
        mappingMode = MappingMode.SOURCE_ID_TO_TARGET_ID;
    }

    @Override
    public int indexOf(Record dlr)
    {
        if (sourceEntries == null) return -1;
        for (int i = 0; i < sourceEntries.length; i++)
        {
            if(sourceEntries[i] == dlr) return i;

        }
        return -1;
    }

    public void setSourceEntries(Record[] sourceEntries) throws Exception {
        if (!(idCache instanceof CacheNames))
        {
            throw new Exception("ID Mapping Cache expected for this type of reference lookup");
        }
        idCache3 = (CacheNames) idCache;
        // The cache is loaded here only when it reports that it is not yet loaded, so repeated
        // calls reuse the data already loaded.
        if (!idCache3.isLoaded())
        {
            idCache3.load();
        }
        this.sourceEntries = sourceEntries;
    }

    @Override
    public void close()
    {
        sourceEntries = null;
    }

    @Override
    public FieldValue resolveRecord(int rIndex, String refField, String resultField, boolean allowMultiMatch)
            throws Exception, CancelledException, DuplicateIdException
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String resolveValue(int rIndex, boolean allowMultiMatch)
            throws Exception, CancelledException, DuplicateIdException
    {
        String resultID;
        if (useSecondaryId)
        {
            String secondaryID = sourceEntries[rIndex].getLinkId();
            if (secondaryID == null || secondaryID.isEmpty()) return null;
            resultID = idCache3.getTargetIdBySecondary(secondaryID);
        }
        else
        {
            String sourceID = sourceEntries[rIndex].getEntryId();
            if (sourceID == null || sourceID.isEmpty()) return null;
             resultID = idCache3.getTargetIdBySource(sourceID);
        }
        // An empty key returns null, but a present key with no mapping in the cache throws
        // CancelledException instead of returning null.
        if (resultID == null) throw new CancelledException();
        return resultID;
    }

    @Override
    public String resolveFieldValue(int rIndex, String sourceFieldName, boolean allowMultiMatch)
            throws Exception, CancelledException, DuplicateIdException, ConnectionException
    {
        String id;
        if (useSecondaryId)
        {
            // Both branches read the same field and use its string form as the key; only the cache
            // method differs.
            String secondaryID = sourceEntries[rIndex].getValue(sourceFieldName).toString();
            if (secondaryID == null || secondaryID.isEmpty()) return null;
            id = idCache3.getTargetIdBySecondary(secondaryID);
        }
        else
        {
            String sourceID = sourceEntries[rIndex].getValue(sourceFieldName).toString();
            if (sourceID == null || sourceID.isEmpty()) return null;
            id = idCache3.getTargetIdBySource(sourceID);
        }
        if (id == null) throw new CancelledException();
        return id;
    }
}
