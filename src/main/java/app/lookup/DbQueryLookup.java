/*
 * Resolves lookup entries in batches by running one SQL query per entry against a JDBC server and
 * keeping each query's rows for later value reads. The constructor picks the source or target
 * server from the qualifier and builds a query template. It also records field names and types in
 * select order. loadBatch expands the template for each entry through buildQuery, runs it with
 * queryBatch and stores one BatchResult per slot, and lookupValue, lookupString and the row
 * helpers then read those slots by batch-relative index. concatenate switches to a plain SELECT
 * and up to 100 rows per entry, so a column can be returned as one CSV string.
 */
package app.lookup;

import app.convert.ValueTransformer;
import app.form.FieldDef;
import app.form.Form;
import diagnostics.Logger;
import mapping.LookupQuery;
import migration.JdbcServer;
import migration.MigrationServer;
import migration.ServerConnectException;
import migration.error.CancelledException;
import migration.error.DuplicateIdException;
import migration.error.MessageException;
import records.FieldValue;
import records.Record;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DbQueryLookup extends QueryLookup {

    private final JdbcServer dbServer;
    private BatchResult[] batchResults = null;
    /**
     * Each field's getPosition() value, used as the FieldValue type for the field at the same
     * index in fieldNames.
     */
    private final int[] fieldTypes;
    /**
     * Field names in retrieveFields order; field i is read from row column i + 1, which is why
     * lookupValue adds one to an index.
     */
    private final List<String> fieldNames;
    private final Form fieldMap;
    /**
     * Together with ConcatMode.Concatenate_CSV, this decides whether lookupValue joins all rows of
     * a result instead of reading only the first.
     */
    private boolean csvEnabled = true;
    /**
     * Row cap passed to queryBatch; the default of 2 is enough to tell one match from several.
     */
    private int batchMaxResults = 2;
    private String sqlQuery;

    /**
     * Maps each qualifier component, whose value is a column reference, to the identifier of the
     * record value that fills it in buildQuery.
     */
    private final Map<MigrationServer.EvaluatedValue, String> qualMap;

    ///
    ///Constructor
    ///
    protected DbQueryLookup(MigrationServer sourceServer,
                            MigrationServer targetServer,
                            ValueTransformer valueTransformer,
                            String form,
                            MigrationServer.QueryContext qualTemplate,
                            LinkedHashMap<String, FieldDef> retrieveFields, int batchSize) throws Exception {

        super(targetServer, sourceServer, valueTransformer, form, qualTemplate,
                retrieveFields, batchSize);

        // The target server is queried when the qualifier is target qualified, otherwise the
        // source; either way it must be a JdbcServer or the cast fails.
        this.dbServer = qualTemplate.qualifier.isTargetQualified() ? (JdbcServer) targetServer : (JdbcServer) sourceServer;

        this.fieldMap = dbServer.getCache().getForm(form);

        this.qualMap = qualTemplate.variableMap;

        fieldTypes = new int[retrieveFields.size()];
        fieldNames = new ArrayList<>(retrieveFields.size());
        int i = 0;
        for (FieldDef fld : retrieveFields.values()) {
            fieldTypes[i] = fld.getPosition();
            fieldNames.add(fld.getName());
            i++;
        }
        // Column 0 of every row is read as the key value by lookupString and lookupValue, and
        // field i of fieldNames as column i + 1.
        sqlQuery
                = String.format(dbServer.getTopQueryFormat(),
                                dbServer.buildSelectColumns(fieldNames, dbServer.getFormKeyExpression(fieldMap)),
                                form,
                                (String) qualTemplate.serverQualifier);

    }

    @Override
    public void concatenate() {

        csvEnabled = true;
        batchMaxResults = 100;
        // Unlike the constructor's query, this one does not use getTopQueryFormat, and its last
        // argument is empty, so the WHERE clause ends with a single space.
        sqlQuery
			= String.format("SELECT %s FROM %s WHERE %s %s",
				dbServer.buildSelectColumns(fieldNames, dbServer.getFormKeyExpression(fieldMap)),
				form,
				(String) qualTemplate.serverQualifier,
				"");
    }

    @Override
    public boolean isExhausted() {

        return csvEnabled;
    }

    ///
    ///Loads a Batch of values
    ///
    @Override
    protected int loadBatch(int start) throws Exception {

        // entries must be set before any batch can be loaded.
        if (entries == null) {
            throw new Exception("Lookup not yet initialised");
        }

        //Execute Query
        if (logger.isEnabled()) {
            logger.log(Logger.LogLevel.DETAIL, "Lookup Batch Retrieve-Start");
        }

        // For 250 entries, batchSize 100 and start 200 this gives 50 slots, and the loop fills
        // slots 0 to 49 from entries 200 to 249.
        batchResults = new BatchResult[java.lang.Integer.min(entries.length - start, batchSize)];

        for (int i = start; (i < entries.length) && ((i - start) < batchSize); i++) {

            try {

                //Build unique query from template
                String qryString = buildQuery(entries[i], (this.tempEntries == null)? null:this.tempEntries[i]);

                batchResults[i - start] = queryBatch(form, qryString, fieldNames, batchMaxResults);

            } catch (ServerConnectException ex) {
                // Connection failures abort the whole batch, while any other failure is recorded
                // only for this entry.
                throw ex;

            } catch (Exception ex) {

                // The error result has matchCount -1, so getResultRow later reports this message
                // as a MessageException instead of returning a value.
                batchResults[i - start] = new BatchResult(
                        String.format(
                                "[src=%s] Database Lookup Error: %s",
                                entries[i].getKeyRef(),
                                ex.getMessage()
                        )
                );
                logger.logError(batchResults[i - start].error, ex);
            }

        }

        if (logger.isEnabled()) {
            logger.log(Logger.LogLevel.DETAIL, "Lookup Batch Retrieve-End");
        }

        return batchResults.length;
    }

    ///
    ///Retrieve the first row from a batch result
    ///
    private Object[] getResultRow(int rIndex, LookupQuery.ConcatMode multiMatchOption) throws CancelledException, DuplicateIdException, MessageException {

        BatchResult rst = batchResults[rIndex];

        if (rst == null) {
            throw new CancelledException();
        }

        // matchCount comes from queryBatch: 0 for no row, 1 for one, 2 when a single-row read sees
        // a further row or a batch read stores two rows, up to batchMaxResults for larger batch
        // reads, and -1 for a stored error.
        switch (rst.matchCount) {
            case -1:
                //Error
                throw new MessageException(rst.error);

            case 0:
                //No matches
                throw new CancelledException();

            case 2:
                //multiple matches
                if (!isMultiMatchAccepted(multiMatchOption)) {
                    throw new DuplicateIdException();
                }
                break;
            // A count of 1 falls through here and returns its row; only counts above 2 are checked
            // again.
            default:
                //multiple matches from a batch retrieval
                if (rst.matchCount > 2 && !isMultiMatchAccepted(multiMatchOption)) {
                    throw new DuplicateIdException();
                }
                break;
        }

        // For batch reads valueSet is the first stored row.
        return rst.valueSet;
    }

    ///
    ///Retrieve all rows from a batch result
    ///
    private Object[][] getBatchRows(int rIndex) throws CancelledException, MessageException {

        if (rIndex > batchResults.length) {
            throw new CancelledException();
        }

        BatchResult rst = batchResults[rIndex];

        // Only results built from a row array carry valueSets; results from the single-row or
        // error constructors stop here with CancelledException.
        if ((rst == null || (rst.valueSets == null))) {
            throw new CancelledException();
        }

        switch (batchResults[rIndex].matchCount) {
            case -1:
                //Error
                throw new MessageException(batchResults[rIndex].error);
            case 0:
                //No data retrieved
                throw new CancelledException();
            default:
                //Valid retrieval
                return batchResults[rIndex].valueSets;
        }

    }

    ///
    ///Concatenates values from all returned results in the batch for a single column/field
    /// and returns as a single CSV Value as a String
    ///
    private FieldValue concatenateColumn(int rIndex, int fieldIndex) throws CancelledException, MessageException {

        Object[][] rows = getBatchRows(rIndex);

        //Concatenate the results into CSV
        StringBuilder builder = new StringBuilder(1000);

        for (int i = 0; i < rows.length; i++) {

            //Get the string value of the retrieval
            String strVal = (rows[i][fieldIndex] == null) ? "" : rows[i][fieldIndex].toString();
            //Start new field
            builder.append("\"");
            //Append retrieved value, escaping any double quotes in string value
            if (strVal.contains("\"")) {
                builder.append(strVal.replace("\"", "\"\""));
            } else {
                builder.append(strVal);
            }
            //terminate CSV value
            builder.append("\",");

        }

        //Remove Trailing comma
        if (builder.length() > 0) {
            // Each field ends with a comma, so dropping the last character leaves commas only
            // between fields.
            builder.delete(builder.length() - 1, builder.length());
        }

        return new FieldValue((builder.length() == 0)? "":builder.toString(), java.sql.Types.VARCHAR);
    }

    ///
    ///Retrieve a single value from the lookup
    ///
    @Override
    protected FieldValue lookupValue(int rIndex, String fieldName, LookupQuery.ConcatMode multiMatchOption) throws CancelledException, DuplicateIdException, MessageException {
        //Get the index of the field to be retrieved- index is modified to account for auto id field
        int fieldIndex = fieldNames.indexOf(fieldName) + 1;

        //Test whether concatenated results are being used
        if (this.csvEnabled && (multiMatchOption == LookupQuery.ConcatMode.Concatenate_CSV)) {
            //All results will be concatenated into a CSV
            return concatenateColumn(rIndex, fieldIndex);
        }

        // Here only the first row is used, after the match-count checks; because fieldIndex is one
        // more than the name's position, a name not in fieldNames gives 0 and reads the key
        // column.
        Object[] row = getResultRow(rIndex, multiMatchOption);

        //Build return value- handle index for auto id Field
        if (fieldIndex == 0) {
            //Auto ID Field
            return new FieldValue(row[fieldIndex], java.sql.Types.ROWID);

        } else {
            // For fieldNames [a, b] and name b, fieldIndex is 2 and the type is fieldTypes[1].
            return new FieldValue(row[fieldIndex], fieldTypes[fieldIndex - 1]);
        }
    }

    ///
    ///Retrieve a single string value from the lookup
    ///
    @Override
    protected String lookupString(int rIndex, LookupQuery.ConcatMode multiMatchOption) throws CancelledException, DuplicateIdException, MessageException {

        Object[] row = getResultRow(rIndex, multiMatchOption);

        // Column 0 holds the key column value of the first row.
        return (String) row[0];
    }

    ///
    ///Builds the query for an entry from the query template
    ///
    private String buildQuery(Record currentValues, Record tempValues) throws Exception {

        // Each call starts from a fresh copy of the template, so conditions built for one entry
        // never reach another entry's query.
        StringBuilder sbQuery = new StringBuilder(sqlQuery);
        for (MigrationServer.EvaluatedValue qualComponent : qualMap.keySet()) {
            
            FieldValue val =  null;
            
            Object dbValue = null;
            
            JdbcServer.ColumnRef marker = (JdbcServer.ColumnRef) qualComponent.value;
            String id = qualMap.get(qualComponent);

            // Temporary components read from tempValues and convert with targetToSourceTf, others
            // read from the entry itself with sourceToTargetTf; a missing value throws, which
            // loadBatch records as that entry's error.
            if( qualComponent.isTemporary){
                
                if( tempValues == null)
                    throw new Exception(String.format("Temporary Variables not Initialised [%s[" , id));
                
                val = tempValues.getValue(id);
                if (val == null) {
                    throw new Exception(String.format("No Value provided for identifier '%s'", id));
                }
                 dbValue = transformValue(val, qualComponent.dataType, targetToSourceTf);
            }
            else{
                val = currentValues.getValue(id);
                if (val == null) {
                    throw new Exception(String.format("No Value provided for identifier '%s'", id));
                }

                 dbValue = transformValue(val, qualComponent.dataType, sourceToTargetTf);
            }

            
            
            // Conditions are appended in qualMap's key iteration order, each value formatted for
            // the data type of its column reference.
            dbServer.getSourceQueries().
                    appendCondition(marker, dbServer.formatValue( dbValue, marker.dataType)
                            ,sbQuery);

        }
        return sbQuery.toString();

    }
    
    @Override
    public void reset(){
        
        super.reset();
        // Dropping the stored results keeps reads after a reset from returning rows of the
        // previous batch.
        batchResults = null;
    }
    
    ///
    ///Executes a Database Query and returns a unique result set
    ///
    public BatchResult queryBatch(String form, String sql, List<String> retriveCols, int maxResults) throws Exception {

        ResultSet rst = null;
        // Sized by maxResults, so at most that many rows are kept; copyOf later trims it to the
        // rows actually read.
        final Object[][] batch = new Object[maxResults][];
              
        try {

            rst = dbServer.executeQuery(sql);
            //Extract Result

            int colCount = rst.getMetaData().getColumnCount();

            if (maxResults > 1) {
                //Batch Retrieval

                if (!rst.next()) {
                    return new BatchResult(0, null);
                }

                Object[] rowData;
                int rowCount = 0;
                // rst.next() runs before the count check, so once the last slot fills one more row
                // is stepped over but not stored; with maxResults 2 and five matching rows, two
                // are kept and matchCount is 2.
                do {
                    rowData = new Object[colCount];

                    for (int i = 0; i < colCount; i++) {
                        rowData[i] = rst.getObject(i + 1);
                    }
                    batch[rowCount++] = rowData;
                    
                } while (rst.next() && (rowCount < maxResults));
                
                return new BatchResult(Arrays.copyOf(batch, rowCount));
                
            } else {
                //Single Retrieval
                if (!rst.next()) {
                    return new BatchResult(0, null);
                }

                Object[] rowData = new Object[colCount];

                for (int i = 0; i < colCount; i++) {
                    rowData[i] = rst.getObject(i + 1);
                }

                // Peeking for a second row is enough to report 2, marking several matches without
                // reading them.
                return new BatchResult( rst.next()? 2:1 , rowData);

            }

        } catch (ServerConnectException ex) {
            throw ex;
        } catch (Exception ex) {
            // Any other failure is wrapped with a fixed message and the original exception as its
            // cause.
            throw new Exception("Remedy Server Lookup Failed", ex);
        } finally {

            if (rst != null) {
                // The finally block runs on every path, including the early returns for empty
                // results.
                rst.getStatement().close();
                rst.close();
            }
        }

    }

    /**
     * Holds one entry's query outcome in one of three shapes: a single row with a count, a set of
     * rows, or an error message with matchCount -1.
     */
    public class BatchResult {

        public final int matchCount;
        public final Object[] valueSet;
        public final Object[][] valueSets;
        public final String error;

        public BatchResult(int matchCount, Object[] valueSet) {

            this.matchCount = matchCount;
            this.valueSet = valueSet;
            this.valueSets = null;
            this.error = null;

        }

        public BatchResult(Object[][] valueSets) {

            this.matchCount = valueSets.length;
            // valueSet mirrors the first row so getResultRow also works for batch reads.
            this.valueSet = (matchCount > 0) ? valueSets[0] : null;
            this.valueSets = valueSets;
            error = null;
        }

        public BatchResult(String error) {

            this.matchCount = -1;
            this.valueSet = null;
            this.valueSets = null;
            this.error = error;

        }
    }
}
