package lookup.reference;

import migration.MigrationServer;

import migration.ServerConnectException;
import app.execution.MappingProcessor;
import app.form.FieldDef;
import app.lookup.QueryLookup;
import diagnostics.Logger;
import keycache.KeyMappingCache;
import keycache.KeyUtils;
import mapping.LookupQuery;
import migration.error.CancelledException;
import migration.error.ConnectionException;
import migration.error.DuplicateIdException;
import records.FieldValue;
import records.Record;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Class for retrieving matched target ids from source identifiers.
 * <p>
 * Source ids are read from the registered source fields of the source entries.
 * The key values for each source id are retrieved through the ID cache, and the target
 * system is queried in batches for records matching these key values.
 * The results are stored in the ID cache, from which the matched values are returned.
 */
public class KeyToTargetReferenceLookup extends KeyMappingReferenceLookup
{
    protected final MigrationServer sourceServer;   //Server object that connects to the source system
    /**Contains static data for each source entry */
    Record[] sourceEntries = null;
    private final List<String> sourceFields;

    /** Collection of lookup entries that collected to build each query batch*/
    Record[] targetEntries = null;
    /** Index from the source entry at which the next collection of resolver entries is to be resolved*/
    private int batchOffset = -1;
    /** List of field names for the key information for matching entries*/
    private final List<String> keyFields;
    private List<String> resultFields = null;

    /**
     * Creates an instance of the KeyToTargetReferenceLookup
     *
     * @param tgtServer          Instance of target migration server
     * @param srcServer          Server instance to be queried for primary records
     * @param idCache        Instance of ID Cache
     * @param batchSize Max size of a batch that will be made
     * @throws Exception No key fields
     */
    public KeyToTargetReferenceLookup(MigrationServer tgtServer, MigrationServer srcServer,
            KeyMappingCache idCache, int batchSize)
            throws Exception
    {
        super(tgtServer, idCache, batchSize);
        sourceServer = srcServer;
        this.sourceFields = new ArrayList<>(2);
        mappingMode = MappingMode.SOURCE_ID_TO_KEY_TO_TARGET;
        keyFields = idCache.getTargetKeyFields();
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

    /**
     * Register a collection of iterated source entries with the lookup.
     *
     * @param sourceEntries Collection of register that are to be iterated
     * @param transformFactory  Transform factory, not used by this lookup
     * @throws Exception Incompatible lookup type
     */
    public void loadEntries(Record[] sourceEntries, MappingProcessor transformFactory) throws Exception
    {
        if (!(idCache instanceof KeyMappingCache))
        {
            throw new Exception("Key Mapping Cache expected for this type of reference lookup");
        }
        this.sourceEntries = sourceEntries;
        batchOffset = 0;
        if (fieldsByName == null)
        {
            fieldsByName = new LinkedHashMap<>();
            for (String fld : idCache4.getRefFieldNames())
            {
                FieldDef additionalField = metadata.getField(idCache.getFormName(), fld);
                fieldsByName.put(additionalField.getName(), additionalField);
            }
        }
        if (resolver == null)
        {
            resolver = QueryLookup.create(targetServer, targetServer, null, idCache.getFormName(),
                    referenceQuery, fieldsByName);
        }
        //set resolver source entries
        resolver.setEntries(sourceEntries);
        if (resultFields == null)
            resultFields = ((KeyMappingCache)

                idCache).getRefFieldList();
    }

    public void addSourceField(String fieldName)
    {
        if(!sourceFields.contains(fieldName))
        {
            sourceFields.add(fieldName);
        }
    }


    @Override
    public void close()
    {
        sourceEntries = null;
        targetEntries = null;
        batchOffset = -1;

        fieldsByName = null;
        resultFields = null;

        if (resolver != null)
        {
            this.resolver.reset();
        }
        resolver = null;
    }

    @Override
    public String resolveValue(int rIndex, boolean allowMultiMatch)
            throws Exception, CancelledException, DuplicateIdException, ConnectionException
    {
        throw new UnsupportedOperationException("Reference Lookup of this type does not support retrieval from source entry id");
    }


    /**
     * Resolve a field value from a reference field for an entry by its register position.
     * Resolves the batch containing the entry if it has not yet been resolved, then
     * returns the value of the result field from the ID cache.
     *
     * @param rIndex             Index of the primary register
     * @param refFieldName       Name of the field in entry register register
     * @param resultFieldName    Name of the field whose value is returned
     * @param allowMultiMatching Allow method to proceed with first match, if a match condition register more than one match
     * @return Value in the mapped register field of the corresponding match.
     *      Value will implement toString
     * @throws Exception
     * @throws CancelledException No matched record exists for the entry
     * @throws DuplicateIdException  Multiple matched records exists for the entry
     * @throws ConnectionException   Server connection failed.
     */
    @Override
    public FieldValue resolveRecord(int rIndex, String refFieldName, String resultFieldName, boolean allowMultiMatching)
            throws Exception, CancelledException, DuplicateIdException, ConnectionException
    {
        String sourceID = sourceEntries[rIndex].getValue(refFieldName).toString();
        if (sourceID != null && !sourceID.isEmpty())
        {
            if (rIndex >= batchOffset)
            {
                resolveBatch(allowMultiMatching);
            }
            return idCache4.getFieldValue(sourceID, resultFieldName, allowMultiMatching);
        }
        return null;
    }

    /**
     * Resolves the target id matched to the source id in a reference field of an entry.
     * Resolves the batch containing the entry if it has not yet been resolved, then
     * returns the target id from the ID cache.
     *
     * @param rIndex             Pointer to the present record in the list
     * @param refField       Reference Field holding the source id
     * @param allowMultiMatching Allow method to proceed with first match, if a match condition register more than one match
     * @return Value of the matched field, null if the reference field is empty
     * @throws Exception
     * @throws CancelledException  Matched record not found on target
     * @throws DuplicateIdException   Multiple matched records found on target
     * @throws ConnectionException   Connection Error during evaluation
     */
    @Override
    public String resolveFieldValue(int rIndex, String refField, boolean allowMultiMatching)
            throws Exception, CancelledException, DuplicateIdException, ConnectionException
    {
        String sourceID = sourceEntries[rIndex].getValue(refField).toString();
        if (sourceID != null && !sourceID.isEmpty())
        {
            if (rIndex >= batchOffset)
            {
                resolveBatch(allowMultiMatching);
            }
            return idCache4.lookupTargetId(sourceID, allowMultiMatching);
        }
        return null;
    }

    /**
     * Execute a batch of lookups for the source entries starting at the batch offset.
     * <p>
     * For each source id in the registered source fields that has no match in the ID cache yet,
     * a lookup entry with its key values is added to the batch.
     * The batch is queried on the target system, and the target id, key and result values
     * of each match are stored in the ID cache. Source ids without a match are
     * recorded as no match.
     *
     * @throws Exception Invalid field or operation
     *
     */
    private void resolveBatch(boolean allowMultiMatching) throws Exception
    {

        int thisBatchSize = Integer.min(batchSize, sourceEntries.length - batchOffset);
        Record[] targetKeyValues = new Record[thisBatchSize * sourceFields.size()];
        int count = 0;
        for (int i = 0; i<thisBatchSize && i+batchOffset < sourceEntries.length; i++)
        {
            for(String sourceField:sourceFields)
            {
                String sourceID = sourceEntries[i + batchOffset].getValue(sourceField).toString();
                if (sourceID != null && !sourceID.isEmpty())
                {
                    try
                    {
                        if (!idCache4.hasMatch(sourceID, allowMultiMatching))
                        {
                            targetKeyValues[count] = new Record(keyFields, idCache4.resolveKeyValues(sourceID));
                            targetKeyValues[count].setKeyRef(sourceID);
                            count++;
                        }
                    }
                    catch (CancelledException nm)
                    {
                        idCache4.addNoMatch(sourceID);
                    }
                    catch  (ServerConnectException r)
                    {
                        throw r;
                    }
                    catch (Exception ex)
                    {
                        //Lookup Error: catches both duplicate id errors and errors raised during parsing.
                        logger.log(Logger.LogLevel.ERROR, "[src id=%s, source field=%s] Reference Mapping Lookup Error: %s",
                            sourceEntries[i + batchOffset].getKeyRef(), sourceField, ex.getMessage());
                    }
                }
            }
        }
        if (count < targetKeyValues.length)
        {
            targetKeyValues = Arrays.copyOf(targetKeyValues, count);
        }

        resolver.setEntries(targetKeyValues);


        //process query, loop
        for (int i = 0; i < targetKeyValues.length; i++)
        {
            try
            {
                boolean multiMatchFlag = false;
                String targetID = null;
                try
                {
                    targetID = resolver.getString(i, allowMultiMatching
                            ?LookupQuery.ConcatMode.Use_First:LookupQuery.ConcatMode.Set_Null);
                }
                catch (DuplicateIdException mm)
                {
                    targetID = resolver.getString(i, LookupQuery.ConcatMode.Use_First);
                    multiMatchFlag = true;
                }

                FieldValue[] keyValues = resolver.getValues(i, keyFields);
                FieldValue[] resultValues = resolver.getValuesWithOption(i, resultFields, LookupQuery.ConcatMode.Use_First);
                String key = KeyUtils.buildKeyFromValues(keyValues);
                idCache4.putMatch(targetKeyValues[i].getKeyRef(), targetID, key,
                        resultValues);
                if (multiMatchFlag)
                {
                    idCache4.markMultiMatch(targetKeyValues[i].getKeyRef());
                }
            }
            catch (CancelledException nm)
            {
                idCache4.addNoMatch(targetKeyValues[i].getKeyRef());
            }
            catch (DuplicateIdException af) {}
        }
        batchOffset += thisBatchSize;
    }

}
