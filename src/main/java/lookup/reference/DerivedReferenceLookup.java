/*
 * Resolves references for a batch of source records by mapping each record's id, or the string
 * form of one of its fields, to a target id through a derived id cache. setSourceEntries must be
 * called before any resolve call: it checks that the inherited cache is a DerivedIdCache and
 * stores the array that rIndex indexes, and close drops that array again.
 */
package lookup.reference;

import migration.MigrationServer;

import keycache.DerivedIdCache;
import migration.error.CancelledException;
import migration.error.ConnectionException;
import migration.error.DuplicateIdException;
import records.FieldValue;
import records.Record;

public class DerivedReferenceLookup extends ReferenceLookup
{
    /**
     * Same cache as the inherited idCache, held under its derived type so lookups need no cast.
     */
    DerivedIdCache idCache2;
    Record[] sourceEntries = null;

    public DerivedReferenceLookup(MigrationServer tgtServer, DerivedIdCache idCache, int batchSize) throws Exception
    {
        super(tgtServer, idCache, batchSize);
        this.idCache2 = idCache;
    }

    @Override
    public String resolveValue(int rIndex, boolean allowMultiMatch)
            throws Exception, CancelledException
    {
        String sourceID = sourceEntries[rIndex].getEntryId();
        // A null or empty id yields null without a cache lookup; whatever the cache returns,
        // including null, is passed straight through.
        if (sourceID != null && !sourceID.isEmpty())
        {
            return idCache2.getTargetId(sourceID);
        }
        return null;
    }

    @Override
    public void close()
    {
        sourceEntries = null;
    }

    @Override
    public FieldValue resolveRecord(int rIndex, String refField, String resultField, boolean allowMultiMatch)
            throws Exception, CancelledException, DuplicateIdException, ConnectionException
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String resolveFieldValue(int rIndex, String sourceFieldName, boolean allowMultiMatch)
            throws Exception, CancelledException, DuplicateIdException, ConnectionException
    {
            String sourceID = sourceEntries[rIndex].getValue(sourceFieldName).toString();
        if (sourceID != null && !sourceID.isEmpty())
        {
            return idCache2.getTargetId(sourceID);
        }
        return null;

    }

    @Override
    public int indexOf(Record dlr)
    {
        if (sourceEntries == null) return -1;
        // Matches by identity, so an equal but distinct Record gives -1.
        for (int i = 0; i < sourceEntries.length; i++)
        {
            if(sourceEntries[i] == dlr) return i;

        }
        return -1;
    }

    public void setSourceEntries(Record[] sourceEntries) throws Exception {
        if (!(idCache instanceof DerivedIdCache))
        {
            throw new Exception("Derived Mapping Cache expected for this type of reference lookup");
        }
        idCache2 = (DerivedIdCache) idCache;
        this.sourceEntries = sourceEntries;
    }
}
