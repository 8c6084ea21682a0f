/*
 * Runs batched, query-based lookups on the source or target server for an array of input records,
 * returning single values, strings, value sets or whole records by entry index. create picks the
 * concrete subclass from the server that evaluates the qualifier. The constructor prepares forward
 * and reverse value transformers for when the two servers differ in type. Callers first supply
 * entries through setEntries or setSourceAndTargetEntries; the getters then keep one batch loaded
 * from currentIndex onward and call loadBatch again only for an index outside it. Subclasses
 * implement loadBatch, lookupValue and lookupString against batch-relative indexes.
 */
package app.lookup;

import app.convert.ValueTransformer;
import app.form.FieldDef;
import diagnostics.Logger;
import formula.Expression;
import mapping.LookupQuery;
import migration.ArServer;
import migration.JdbcServer;
import migration.MigrationServer;
import migration.ServiceNowMigrator;
import migration.error.CancelledException;
import migration.error.DuplicateIdException;
import migration.error.MessageException;
import records.FieldValue;
import records.Record;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class QueryLookup {

    protected final MigrationServer targetServer;
    protected final MigrationServer.QueryContext qualTemplate;
    protected final String form;

    /**
     * Index of the first entry in the loaded batch; -1 means no batch is loaded, which makes the
     * next getter call loadBatch.
     */
    int currentIndex = -1;
    protected int batchSize;
    protected int batchRemaining;
    protected final Map<String, FieldDef> retrieveFields;
    /**
     * Input records that drive the lookup, one per entry index; a null element makes the getters
     * return null without querying.
     */
    protected Record[] entries = null;
    /**
     * Temporary-variable values matched by index to entries; assigned only when the query template
     * has temporary variables.
     */
    protected Record[] tempEntries = null;
    protected final Logger logger;

    //Variable Transformations
    protected final ValueTransformer sourceToTargetTf;
    /**
     * Reverse of the supplied transformer, set only when the servers differ in type and temporary
     * variables must become source values again; otherwise null.
     */
    protected final ValueTransformer targetToSourceTf;

    ///
    ///Constructor
    ///
    protected QueryLookup(
            MigrationServer targetServer,
            MigrationServer sourceServer,
            ValueTransformer valueTransformer,
            String form,
            MigrationServer.QueryContext qualTemplate,
            LinkedHashMap<String, FieldDef> retrieveFields,
            int batchSize
    ) throws Exception {

        this.qualTemplate = qualTemplate;
        this.form = form;
        this.retrieveFields = retrieveFields;
        this.batchSize = batchSize;
        batchRemaining = batchSize;
        logger = targetServer.getLog();

        //value transformers for templates
        sourceToTargetTf = sourceToTargetTransformer(sourceServer, targetServer, qualTemplate, valueTransformer);

        targetToSourceTf = targetToSourceTransformer(sourceServer, targetServer, qualTemplate, valueTransformer);

        this.targetServer = targetServer;

    }

    ///
    ///Creates an query based lookup object
    ///
    public static QueryLookup create(
            MigrationServer sourceServer,
            MigrationServer targetServer,
            ValueTransformer valueTransformer,
            String form,
            MigrationServer.QueryContext qualTemplate,
            LinkedHashMap<String, FieldDef> retrieveFields
    ) throws Exception {

        QueryLookup lookup = null;

        //Identify the server where the query will be executed
        MigrationServer searchServer = qualTemplate.qualifier.isTargetQualified() ? targetServer : sourceServer;

        // A target-qualified qualifier runs the query on the target server, and any other runs it
        // on the source server. That server's type picks the subclass and its maximum batch size
        // becomes batchSize.
        if (searchServer instanceof ServiceNowMigrator) {
            lookup = new SnowLookup(sourceServer, targetServer, valueTransformer, form, qualTemplate, retrieveFields, searchServer.getMaxBatchSize());

        } else if (searchServer instanceof ArServer) {
            lookup = new RemedyLookup(sourceServer, targetServer, valueTransformer, form, qualTemplate, retrieveFields, searchServer.getMaxBatchSize());

        } else if (searchServer instanceof JdbcServer) {
            lookup = new DbQueryLookup(sourceServer, targetServer, valueTransformer, form, qualTemplate, retrieveFields, searchServer.getMaxBatchSize());

        } else {
            throw new Exception(
                    "Server type does not support query based lookups");
        }

        return lookup;
    }

    ///
    ///Loads a Batch of values
    ///
    protected abstract int loadBatch(int seed) throws Exception;

    /**
     * Receives an index relative to the start of the loaded batch, as worked out by
     * getLookupValue.
     */
    protected abstract FieldValue lookupValue(int entryIndex, String fieldName, LookupQuery.ConcatMode multiMatchOption)throws CancelledException, DuplicateIdException, MessageException;

    protected abstract String lookupString(int entryIndex, LookupQuery.ConcatMode multiMatchOption)
            throws CancelledException, DuplicateIdException, MessageException;

    ///
    ///Retrieve a single value from the lookup
    ///
    public FieldValue getLookupValue(int entryIndex, String fieldName, LookupQuery.ConcatMode multiMatchOption) throws CancelledException, DuplicateIdException, MessageException, Exception {

        if (entryIndex > entries.length) {
            throw new ArrayIndexOutOfBoundsException(
                    "Entry Index out of bounds");
        }

        //ignore null values
        if (entries[entryIndex] == null) {
            return null;
        }

        // The loaded batch is used when entryIndex lies in [currentIndex, currentIndex +
        // batchSize). With batchSize 50 and currentIndex 100, entry 120 reads batch slot 20, while
        // entry 150 loads a new batch seeded at 150 and reads slot 0.
        if ((currentIndex != -1) && (entryIndex < (currentIndex + batchSize)) && (entryIndex >= currentIndex)) {
            return lookupValue(entryIndex - currentIndex, fieldName, multiMatchOption);

        } else {
            // The window is moved to start at the requested index, so a later request for a lower
            // index loads again.
            loadBatch(entryIndex);
            currentIndex = entryIndex;
            return lookupValue(0, fieldName, multiMatchOption);
        }
    }

    ///
    ///Retrieve a single string value from the lookup
    ///
    public String getString(int entryIndex, LookupQuery.ConcatMode multiMatchOption)
            throws CancelledException, DuplicateIdException, Exception {

        if (entryIndex > entries.length) {
            throw new ArrayIndexOutOfBoundsException(
                    "Entry Index out of bounds");
        }

        //ignore null values
        if (entries[entryIndex] == null) {
            return null;
        }

        // This uses the same window and currentIndex as getLookupValue, so both getters share one
        // loaded batch.
        if ((currentIndex != -1) && (entryIndex < (currentIndex + batchSize)) && (entryIndex >= currentIndex)) {
            return lookupString(entryIndex - currentIndex, multiMatchOption);

        } else {
            //Read Batch
            loadBatch(entryIndex);

            currentIndex = entryIndex;

            return lookupString(0, multiMatchOption);

        }
    }

    ///
    ///Retrieve a set of values from the lookup
    ///
    public FieldValue[] getValues(int entryIndex, List<String> fieldNames) throws Exception {

        // Reads the stored fields of the input entry itself, without querying or loading a batch.
        FieldValue[] values = new FieldValue[fieldNames.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = entries[entryIndex].getValue(fieldNames.get(i));

        }
        return values;
    }

    ///
    ///Retrieve a set of values from the lookup
    ///
    public FieldValue[] getValuesWithOption(int entryIndex, List<String> fieldNames, LookupQuery.ConcatMode multiMatchOption) throws CancelledException, DuplicateIdException, Exception {

        FieldValue[] values = new FieldValue[fieldNames.size()];
        for (int i = 0; i < values.length; i++) {
            // With a positive batchSize, the first call may load a batch for entryIndex, and the
            // remaining fields are then read from that batch.
            values[i] = getLookupValue(entryIndex, fieldNames.get(i), multiMatchOption);
        }
        return values;
    }

    ///
    ///Retrieve a record from the lookup
    ///
    public Record getEntry(int rowIndex, List<String> fieldNames, LookupQuery.ConcatMode multiMatchOption) throws CancelledException, DuplicateIdException, Exception {

        FieldValue[] values = new FieldValue[fieldNames.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = getLookupValue(rowIndex, fieldNames.get(i), multiMatchOption);

        }
        return new Record(fieldNames, values, getString(rowIndex, multiMatchOption));
    }

    ///
    ///Initialise the lookup with the set of source values
    ///
    public void setEntries(Record[] entries) throws Exception {

        this.entries = entries;
        // Passing null rejects a query that references temporary variables; such queries must be
        // set up through setSourceAndTargetEntries.
        setTempValues(null);
        currentIndex = -1;

    }

    ///
    ///Initialise the lookup with the set of source and target values
    ///
    public void setSourceAndTargetEntries(Record[] sourceEntries, Record[] targetEntries) throws Exception {

        
        // A source-qualified query is driven by the source records and any other by the target
        // records, while temporary values always come from the target records.
        if (qualTemplate.qualifier.isSourceQualified() ) {
            entries = sourceEntries;
        } else {
            entries = targetEntries;
        }
        
        setTempValues(targetEntries);
        
        // Temporary values are matched to entries by index, so both arrays must be the same
        // length.
        if( tempEntries != null && tempEntries.length != entries.length){
            throw new Exception("Temporary Variables are referenced in the Query, but the array of values provided is not the correct size");
        }
        
        currentIndex = -1;
    }

    ///
    ///Reset the lookup
    ///
    public void reset() {
        // Getters read entries directly, so a set method must be called again before any further
        // lookup.
        entries = null;
        currentIndex = -1;

    }

    public boolean isTargetQualified() {
        return qualTemplate.qualifier.isTargetQualified();
    }

    public int getBatchSize() {
        return batchSize;
    }

    public MigrationServer.QueryContext getQualTemplate() {
        return qualTemplate;
    }

    private void setTempValues( Record[] values) throws Exception {
        
        // Without temporary variables in the template, values is ignored and tempEntries keeps its
        // current value.
        if( qualTemplate.hasTempVariable()){
            if( values == null){
                throw new Exception("Temporary Variables are referenced in the Query, but vaues have not been provided");
            }
            tempEntries = values;
        }
      
    }

    public void concatenate() {
        throw new UnsupportedOperationException(
                "Concatenation of Lookup results is not supported");
    }

    public boolean isExhausted() {

        // This implementation tracks no exhaustion and always reports false.
        return false;
    }
    
    private static ValueTransformer sourceToTargetTransformer(MigrationServer targetServer, MigrationServer sourceServer, MigrationServer.QueryContext query, ValueTransformer s2tTransformer) throws Exception {

        // For two servers of the same type, the supplied transformer is returned as given, null
        // included, without any check.
        if (sourceServer.getServerType() == targetServer.getServerType()) {
            
            if( s2tTransformer == null) return null;
                return s2tTransformer;
        }

        // For servers of different types, a transformer is required only when the qualifier refers
        // to both source and target values; otherwise no forward transformation is used.
        if (  query.qualifier.isTargetQualified() && query.qualifier.isSourceQualified()) {
            
            if (s2tTransformer == null) {
                throw new Exception("Source values are referenced in the Query and their values need to be transformed to target values, but the transformer has not been provided");
            }
                
            return s2tTransformer; 
                 

        } else {
            //No Transformation
            return null;
        }
    }

    private static ValueTransformer targetToSourceTransformer(MigrationServer targetServer, MigrationServer sourceServer, MigrationServer.QueryContext query, ValueTransformer s2tTransformer) throws Exception {

        if (sourceServer.getServerType() == targetServer.getServerType()) {
            //No Transformation
            return null;
        }

        
        // Only a temporary-qualified query that really has temporary variables needs the reverse
        // of the supplied transformer, and then a missing transformer is an error.
        if (  query.qualifier.isTemporaryQualified() && query.hasTempVariable()) {
            
            if (s2tTransformer == null) {
                throw new Exception("Temporary Variables are referenced in the Query and their values need to be reverse transformed to source values, but the reverse transformer cannot be created");
            }
                
            return s2tTransformer.reverse(); 
                 
        } else {
            return null;
        }
    }

    protected static Object transformValue(FieldValue val, Expression.DataType2 destDataType, ValueTransformer tf) throws Exception {

        // A null value stays null; without a transformer the raw value is returned, otherwise it
        // is converted to destDataType.
        if (val == null) {
            return null;

        }

        if (tf == null) {
            return val.value;

        } else {
            return tf.transform(val.value, destDataType);

        }
    }

    protected boolean isMultiMatchAccepted(LookupQuery.ConcatMode multiMatchOption) {

        // Use_First and Concatenate_CSV accept several matches; every other mode, null included,
        // gives false.
        return ( multiMatchOption == LookupQuery.ConcatMode.Use_First || multiMatchOption == LookupQuery.ConcatMode.Concatenate_CSV);

    }
}
