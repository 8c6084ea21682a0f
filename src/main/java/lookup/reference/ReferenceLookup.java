package lookup.reference;

import migration.MigrationServer;

import keycache.BaseCache;
import app.form.FormCache;
import app.lookup.QueryLookup;
import diagnostics.Logger;
import migration.error.CancelledException;
import migration.error.ConnectionException;
import migration.error.DuplicateIdException;
import records.FieldValue;
import records.Record;

/**
 * Abstract class for classes that process reference lookups for primary map entries
 *
 * Reference mapping lookup classes may support 2 forms or lookup:
 * <ul>
 *     <li> Per Entry: Resolve a mapped value for one value in a set of source entries.
 *     Entry is identified from the specific index of the value in the source entry set and the name of the mapped field.
 *     Returns the mapped value for that entry/field combination.
 *     See {@link #resolveFieldValue(int, String, boolean)} </li>
 *     <li> Resolve the mapped record. As above, but the return record includes mapped values for a set of fields.
 *     See {@link #resolveRecord(int, String, String, boolean)}</li>
 * </ul>
 */
public abstract class ReferenceLookup
{
    protected final int batchSize;  // Max size of a batch will make

    /**Identifies the columns and order of columns in a ref-lookup batch.
     *
     */
    protected enum MappingMode
    {
        /** Map from target key values to target ID*/
        TARGET_KEY_TO_ID,
        /** Map from source ID to target key value to target ID*/
        SOURCE_ID_TO_KEY_TO_TARGET,
        /** Map from source ID to target ID*/
        SOURCE_ID_TO_TARGET_ID
    };
    protected final Logger logger;  // diagnostics log
    protected final BaseCache idCache;  // Mapping Cache used for retrieving and storing key values
    /** Provides reference for key-value queries from target system */
    protected final FormCache metadata;

    protected MappingMode mappingMode = null;
    protected final MigrationServer targetServer; // Target server to be queried lookups
    protected QueryLookup resolver; // Query lookup used for evaluating references
    protected boolean useCache = true;


    /**
     * Resolve the value in a target field for a record source entry from the bulk register
     *
     * @param rIndex          Index of the present record in the bulk register for the target system
     * @param allowMultiMatch True if the query lookup for this entry permits multiple match
     * @return The resolved display value. Returns null if no value in the source find value field
     * @throws Exception
     * @throws CancelledException  No Match was found
     * @throws DuplicateIdException   Multiple Match was found
     * @throws ConnectionException    Server Connect Error
     */
    public abstract String resolveValue(int rIndex, boolean allowMultiMatch
    ) throws Exception, CancelledException, DuplicateIdException, ConnectionException;

    /**
     * Resolve the record from a reference field of an entry in the bulk register for the source system
     * Used to map an occurrence of a source entry with a reference.
     *
     * @param rIndex          Index of the present record in the bulk register for the target system
     * @param refField       Name of the reference field whose matches are to be resolved for source entry
     * @param resultField    Name of the field to be returned. null returns the full distilled entry
     *
     * @param allowMultiMatch True if the query lookup for this entry permits multiple match
     * @return The resolved value for the field. Returns null if no value in the source find value field
     * @throws Exception
     * @throws CancelledException  No Match was found
     * @throws DuplicateIdException   Multiple Match was found
     * @throws ConnectionException    Server Connect Error
     */
    public abstract FieldValue resolveRecord(int rIndex, String refField, String resultField, boolean allowMultiMatch
    ) throws Exception, CancelledException, DuplicateIdException, ConnectionException;

    public abstract String resolveFieldValue(int rIndex, String sourceFieldName, boolean allowMultiMatch
    ) throws Exception, CancelledException, DuplicateIdException, ConnectionException;

    public abstract int indexOf(Record dlr);

    /**
     * Creates an instance of the ReferenceLookup
     *
     * @param tgtServer          Instance of target migration server
     * @param idCache        Mapping Cache
     * @param batchSize Max size of a batch that will be made
     * @throws Exception
     */
    protected ReferenceLookup(MigrationServer tgtServer, BaseCache idCache, int batchSize
    ) throws Exception
    {
        this.targetServer = tgtServer;
        metadata = targetServer.getCache();
        this.idCache = idCache;
        this.batchSize = batchSize;
        logger = targetServer.getLog();
    }

    /**
     * Retrieve the id cache for this reference lookup
     *
     * @return Keeps references of source IDs and their corresponding target IDs
     */
    public BaseCache getIdCache()
    {
        return idCache;
    }

    /**
     * Clears all evaluated and pending query entries, in preparation for new batch request
     */
    public void close()
    {
        resolver.reset();
        resolver = null;
    }

    /**
     * Number of query parameters in each batch
     * @return  BatchSize
     */
    public int size()
    {
        return resolver.getBatchSize();
    }

}
