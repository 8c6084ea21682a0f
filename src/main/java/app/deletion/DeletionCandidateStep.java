package app.deletion;

import app.convert.ValueTransformer;
import app.execution.DataRow;
import app.execution.FormLoadTask.FormResult;
import app.execution.MappingOutcome;
import app.execution.MappingProcessor;
import app.form.FieldDef;
import app.form.Form;
import diagnostics.LogEntry;
import keycache.KeyUtils;
import mapping.DataMappingDefinition;
import mapping.DeleteOption;
import mapping.FieldMapping;
import migration.MigrationServer;
import migration.ServerConnectException;
import migration.error.FatalMigrationException;
import migration.error.MigrationException;
import records.Record;
import records.RecordSet;
import records.Result;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/*
 *  Step to identify target entries for deletion
 *  Works in two ways: either selecting
 *  A) every target entry in scope, or
 *  B) only target entries whose key does not match any source entry (delete unmatched).
 *  Previously migrated entries may be excluded depending on the exclusion option.
 */
public class DeletionCandidateStep extends ChildStep  {
    /**
     * These values are passed as the stage number to computeProgress. Changing one changes which
     * stage's progress is reported, not a duration.
     */
    public static final int UNIT_ONE = 1; // time units for calculating total effort 
    public static final int UNIT_TWO = 1;
    public static final int UNIT_THREE = 1;
    
    
    /**
     * Data Members
     */
    public int targetRecordCount = 0;
    
    public int sourceRecordCount = 0;
    
    /**
     * computeEffort returns 1 once the summed effort exceeds this value and otherwise divides by
     * it.
     */
    public int effortTotal = 1; // Total effort for all stages of this step. Construct index, retrieve source records, create deletion list.
    private final Form sourceEndpoint; 
    private final Form targetEndpoint; 
    
    private MigrationServer.QueryContext sourceQuery;
    private MigrationServer.QueryContext targetQuery;
            
    /**
     * Keyed by target entry id, as looked up in markMigratedEntries.
     */
    private Map<String, MappingOutcome> migByTarget; // data on previous migration passed in from session
    
    private LinkedHashMap<String,FieldDef>  targetFieldMap;     // Map storing target field defs
    private LinkedHashMap<String,FieldDef>  sourceFieldMap;     // Map storing source field defs
    private final boolean deleteUnmatched; // flags whether only unmatched target entries are selected
    private final DeleteOption matchOptions;    // options selected for deletion
    private MappingProcessor keyContext; // transform engine used only for building deletion keys
    private List<FieldMapping> matchFields; // fields and mapping info in use for index creation
    /**
     * Filled by selectAllTargets or selectUnmatchedTargets with id-only rows. loadDisplayData
     * fills the columns afterwards. The same list backs getDeletionCandidates.
     */
    private List<DataRow> deletionCandidates; // hold the records that match the user selected search criteria       
    private List<String> displayFields; // list of additional fields to retrieve and display for deletion candidates
    private final DataMappingDefinition stepSettings;
    
    public DeletionCandidateStep(DmdMigrationStep parentStep, Map<String, MappingOutcome> migByTgtMap) throws Exception {
        super(parentStep, StepType.DELETE_RETRIEVE);
        this.stepSettings = parentStep.definition;
        this.deletionCandidates = new ArrayList<DataRow>();
        this.matchOptions = stepSettings.getDeleteOptions();
        this.deleteUnmatched = matchOptions.getDeleteOption() == DeleteOption.DeleteType.DELETE_UNMATCHED;
        this.sourceEndpoint = stepSettings.findSourceForm();
        this.targetEndpoint = stepSettings.findTargetForm();
        this.migByTarget = migByTgtMap;

        // Invalid delete options stop construction. Only the first collected error is reported.
        List<LogEntry> logEntries = new ArrayList<LogEntry>();
        stepSettings.getDeleteOptions().collectErrors(logEntries, "Deletion Options:");
        if (logEntries.size() > 0) {
            throw new Exception(logEntries.get(0).toString());
        }

        // load Source field map from source server
        if (this.deleteUnmatched) {
            if (matchOptions.isUseKeyMapping()) {
                sourceFieldMap = sourceEndpoint.getFieldsByName(stepSettings.getKeyMapping().getRequiredFields());
            } else {
                sourceFieldMap = sourceEndpoint.getFieldsByName(FieldMapping.collectFields(matchOptions.getMappings()));
            }
        } else {
            sourceFieldMap = new LinkedHashMap<>();
        }

        // get target mapping fields from mapping definition and load field defs
        if (this.deleteUnmatched) {
            if (matchOptions.isUseKeyMapping()) {
                matchFields = stepSettings.getKeyMapping().getMappingFields();
                targetFieldMap = targetEndpoint.getFieldsByName(stepSettings.getKeyMapping().getMappingFieldNames());
            } else {
                matchFields = matchOptions.getMappings();
                targetFieldMap = targetEndpoint.getFieldsByName(matchOptions.getMappingFieldNames());
            }
        } else {
            matchFields = new ArrayList<>();
            targetFieldMap = new LinkedHashMap<>();
        }

        // load additional display data fields. Use key fields if none specified
        if ((matchOptions.getDisplayFields() != null) && !matchOptions.getDisplayFields().isEmpty()) {
            displayFields = matchOptions.getDisplayFields();
        } else if (targetFieldMap != null) {
            displayFields = new ArrayList<>(targetFieldMap.keySet());
        } else {
            displayFields = new ArrayList<>();
        }
        // Counts must exist before execute: they size the record sets and feed the progress
        // arithmetic.
        loadQueriesAndCounts();
    }
    
    @Override
    public double getWeight() {
        return 2.0 ;
    }
    
    @Override
    public boolean execute() throws Exception {
        try {
            log("Deletion Candidate Retrieval Started....");
            RecordSet targetData = retrieveTargetRecords(); // Load the target records using the target key mapping fields for entryName filter

            // The pre-count is replaced by the number of rows actually retrieved, which the later
            // progress stages use.
            targetRecordCount = targetData.size();
            // Previously migrated targets are dropped before either selection mode runs, so they
            // can never become candidates. This must stay ahead of the selection calls.
            markMigratedEntries(targetData, migByTarget, matchOptions.getExclusionOption());
            // when deleting unmatched entries, match the target records against the source keys
            if (matchOptions.getDeleteOption() == DeleteOption.DeleteType.DELETE_UNMATCHED) {
                RecordSet sourceData = retrieveSourceRecords(); // Load the source records using the source mapping fields for entryName filter
                Map<String,String> sourceKeyStrings = buildSourceKeyMap(sourceData);
                // Only the key map is needed from here on, so the source records are released
                // before selection.
                sourceData = null; // cleanup

                selectUnmatchedTargets(deletionCandidates, targetData, sourceKeyStrings);
            } else {
                selectAllTargets(deletionCandidates, targetData);
            }
            // if display columns are configured, retrieve their data for the candidates
            if (displayFields.size() > 0) {
                loadDisplayData(deletionCandidates);
            }
            progress.setValue(1.0);
            log(String.format("### Deletion Candidate Retrieval Complete. %d deletion candidates found",deletionCandidates.size()));
            // Candidates are handed to the current execution as a result. If that result reports
            // failure, every row is deselected, so none stays selected for the deletion that
            // follows.
            if (!deletionCandidates.isEmpty()) {
                FormResult confirmPrompt = context.getCurrentExecution().newResult(targetEndpoint.getName(), displayFields,
                        FXCollections.observableList(deletionCandidates));
                context.getCurrentExecution().resultProperty.setValue(confirmPrompt);
                if (!confirmPrompt.isSuccessful()) {
                    for (DataRow candidate : deletionCandidates) { // no need for progress updates - deselect is fast
                        candidate.selectedProperty().set(false);
                    }
                }
            }
            return true;
        } catch (InterruptedException interrupted) {
            throw interrupted;
        } catch (FatalMigrationException fatal) {
            throw fatal;
        } catch (Exception ex) {
            context.getLogger().log(createException(MigrationException.ErrorLevel.MAPPING_LEVEL,ex.getMessage(),null,ex));
            throw createException(MigrationException.ErrorLevel.MAPPING_LEVEL,String.format("Failed to Complete Selection of Target Candidates for Deletion %n%s",ex.getMessage()),null,ex);
        }
    }

    @Override
    protected MigrationException createException(MigrationException.ErrorLevel eType, 
            String msg, String id, Throwable source ) {
        return buildException(eType, getStepName(), msg, sourceEndpoint.toString(), targetEndpoint.toString(), id, source);
    }                                                       

    @Override
    public String getStepName() {
        return "Deletion Candidate Retrieval";
    }

    @Override
    protected void cleanup() { 
        keyContext = null;
    }
    
    private void loadQueriesAndCounts() throws Exception {
        // construct source and target query contexts to use
        try {
            if (this.matchOptions.getTargetQuery() != null) {
              targetQuery = context.getTargetConnection().buildQualifier(targetEndpoint.getName(),context.getVariables(),matchOptions.getTargetQuery());
            } else {
              targetQuery = null; // could be reinitialising context from prior life
            }
        } catch (Exception ex) {
            throw new Exception(String.format("Deletion Options: Invalid Target Scope Query%n%s",
                    context.getTargetConnection().resolveTokens(ex.getMessage())));
        }
        try {
            // Source Query only used when unmatched target records are to be retrieved - so may not be present.
            if (this.matchOptions.getSourceQuery() != null) {
                sourceQuery = context.getSourceConnection().buildQualifier(sourceEndpoint.getName(),context.getVariables(),matchOptions.getSourceQuery());
            } else {
                sourceQuery = null; // could be reinitialising context from prior life
            }
        } catch (Exception ex) {
            throw new Exception(String.format("Deletion Options: Invalid Target Scope Query%n%s",
                    context.getTargetConnection().resolveTokens(ex.getMessage())));
        }
        
        // The source count is taken only in unmatched mode. Otherwise sourceRecordCount keeps its
        // earlier value, 0 on first load.
        if (deleteUnmatched) {
            try {
                sourceRecordCount = context.getSourceConnection().countQualified(sourceEndpoint.getName(), sourceQuery);  
            } catch (Exception ex) {
                throw new Exception(String.format("Failed to retrieve Source entry count for Record Matching%n%s",ex.getMessage()),null);
            }
        }
        try {
            targetRecordCount = context.getTargetConnection().countQualified(targetEndpoint.getName(), targetQuery);
        } catch (Exception ex) {
            throw new Exception(String.format("Failed to retrieve Target entry count for Record Matching%n%s",ex.getMessage()),null);
        }
        // Set up transform engine for building keys
        keyContext = context.getTransformFactories().getOrCreate(stepSettings,
                ValueTransformer.create(context, getMigrationMethod()) );
    }
    
    @Override
    public void reset() throws Exception {
        super.reset();
        // Queries, counts and the key engine are all rebuilt, not just the counts.
        loadQueriesAndCounts();  // reloads target and source counts - these might have changed
    }
   
  
    /**
     * Retrieve the target records in batches using the target field map
     * @return the retrieved target records
     * @throws Exception if retrieval fails
     */
    private RecordSet retrieveTargetRecords() throws Exception {
        int lastRetrieveIndex = 0;
        RecordSet batch = null;
        int retryCount = 0;
        // The pre-counted total is passed as the initial size. Retrieval still continues until a
        // short page, whatever the count.
        RecordSet data = new RecordSet(new ArrayList<> (targetFieldMap.keySet()), targetRecordCount);
        do {
           checkCancelled(); // exit cleanly if User has cancelled
           try {
                batch = null;
                batch = targetConnection.queryEntries(this.targetEndpoint, targetQuery, lastRetrieveIndex, targetConnection.getMaxFieldLength(), targetFieldMap);
            } catch (ServerConnectException connectError) {
                retryCount++;
                // Only ABORT throws. Any other outcome leaves batch null, so the loop queries the
                // same offset again.
                switch (handleConnectionError("Connection Error While Retrieving Target Records",connectError,retryCount)) {
                    case RETRY:
                        logDebug(String.format("Error while retrieving records from %s. Retrying...%n%s",targetEndpoint.toString(),connectError.getMessage()));
                        break;
                    case ABORT:
                        throw createException(MigrationException.ErrorLevel.FATAL,String.format("User Aborted: Failed to retrieve records after %d attempts%n%s",retryCount,connectError.getMessage()),null,connectError);
                }
            } catch (Exception ex) {
                throw createException(MigrationException.ErrorLevel.MAPPING_LEVEL,String.format("Failed to retrieve target records.%n%s",ex.getMessage()),null,ex);
            }
            // lastRetrieveIndex only advances after a successful page, so a retried page is read
            // again from the same offset.
            if (batch != null) {
                // A flush only follows a recovered connection error. The retry counter then
                // restarts for the next page.
                if (retryCount > 0) {
                    flush();
                }
                retryCount = 0;
                data.addAll(batch);
                lastRetrieveIndex += batch.size();
                if (batch.size() == targetConnection.getMaxFieldLength()) {
                    // Integer.max keeps the divisor at least 1 when the pre-count was 0.
                    progress.set(computeProgress(UNIT_ONE,lastRetrieveIndex / Integer.max(targetRecordCount,1)));
                    log(String.format(targetConnection.resolveTokens("Deletion target retrieval from [#Form#] %s. %d of %d records retrieved"),
                            targetEndpoint.toString(), lastRetrieveIndex, targetRecordCount));
                }  
            }
        } while ((batch == null) || (batch.size() == targetConnection.getMaxFieldLength()));
        progress.set(computeProgress(UNIT_ONE,1));
        log(String.format(targetConnection.resolveTokens("Deletion target retrieval from [#Form#] %s complete. %d records retrieved"),
                    targetEndpoint.toString(), data.size()));
        return data;
    }
    
    /**
     * Retrieve the source records in batches using the source field map
     * @return the retrieved source records
     * @throws Exception if retrieval fails
     */
    private RecordSet retrieveSourceRecords() throws Exception {
        RecordSet data = new RecordSet(new ArrayList<> (sourceFieldMap.keySet()), sourceRecordCount);
        int lastRetrieveIndex = 0;
        RecordSet batch = null;
        int retryCount = 0;
        do {
            checkCancelled(); // exit cleanly if User has cancelled
            try {
                batch = null;
                batch = sourceConnection.queryEntries(this.sourceEndpoint,sourceQuery,  lastRetrieveIndex, sourceConnection.getMaxFieldLength(), sourceFieldMap);
            } catch (ServerConnectException connectError) {
                retryCount++;
                switch (handleConnectionError("Connection Error While Retrieving Source Records",connectError,retryCount)) {
                    case RETRY:
                        logDebug(String.format("Error while retrieving records from %s. Retrying...%n%s",sourceEndpoint.toString(),connectError.getMessage()));
                        break;
                    case ABORT:
                        throw createException(MigrationException.ErrorLevel.FATAL,String.format("User Aborted: Failed to retrieve records after %d attempts%n%s",retryCount,connectError.getMessage()),null,connectError);
                }
            } catch (Exception ex) {
                throw createException(MigrationException.ErrorLevel.MAPPING_LEVEL,String.format("Failed to retrieve target records.%n%s",ex.getMessage()),null,ex);
            }     
            if (batch != null) { // did not fail and more records may be pending
                if (retryCount > 0) {
                    flush();
                }
                retryCount = 0;
                data.addAll(batch);
                lastRetrieveIndex += batch.size();
                if (batch.size() == sourceConnection.getMaxFieldLength()) {
                    progress.set(computeProgress(2,lastRetrieveIndex / sourceRecordCount));
                    log(String.format(sourceConnection.resolveTokens("Deletion source retrieval from [#Form#] %s. %d of %d records retrieved"),
                            sourceEndpoint.toString(), lastRetrieveIndex, sourceRecordCount));
                }                
            }            
        } while ((batch == null) || (batch.size() == sourceConnection.getMaxFieldLength()));
        progress.set(computeProgress(2,1));
        log(String.format(sourceConnection.resolveTokens("Deletion source retrieval from [#Form#] %s complete. %d records retrieved"),
                sourceEndpoint.toString(), data.size()));
        return data;
    }
    

    /**
     * Mark target records that were previously migrated as skipped and remove them from the record set,
     * depending on the exclusion option.
     * @return result of removing the skipped records, or 0 if nothing is excluded
     */
    
    private int markMigratedEntries(RecordSet data, Map<String, MappingOutcome> migratedRecordsByTarget, 
            DeleteOption.ExclusionOption excludeOpt) {
        String skipFailedMsg = "Migration Incomplete";
        String skipMigratedMsg = "Migrated";
        
        if (excludeOpt == DeleteOption.ExclusionOption.NONE) {
            return 0; // no need to exclude any previously migrated target records
        }
                        
        Iterator<Record> iterator = data.entryCollection().iterator();
        while (iterator.hasNext()) {
            Record record = iterator.next();
            // search the migrated list for an entry with matching NAME on target entry. If found, see if it should be removed
            MappingOutcome match = migratedRecordsByTarget.get(record.getEntryId());
            if (match != null) {
                // Every option except NONE excludes both outcomes. INCOMPLETE records are tagged
                // "Migration Incomplete" and all other statuses are tagged "Migrated".
                if (match.getStatus() == Result.Action.INCOMPLETE) {
                    record.setSkip(skipFailedMsg);
                } else { // assume exclude migrated successfully at least
                    record.setSkip(skipMigratedMsg);
                }
            }
        }
        // Skipped records are removed from data itself. execute ignores the count returned here.
        return data.removeInvalid();
    } 
    
    
    private Map<String,String> buildSourceKeyMap(RecordSet sourceData) throws Exception { // (input) the source records whose entry indices are to be loaded
        Map<String,String> keyMap = new HashMap<>(sourceData.size());
        int index = 0;
        int retryCount = 0;
        for (Record record : sourceData.entryCollection()) {
            boolean completed = false;
            // Building a key can reach the server and fail with a connection error. Each record is
            // retried until it succeeds, the user aborts, or some other exception stops the step.
            do {
                try {
                    String key = KeyUtils.buildKeyFromMappings(keyContext,record,matchFields);
                    // When several source records produce the same key, the later one overwrites
                    // the earlier. Only the presence of the key matters to selectUnmatchedTargets,
                    // so matching is unaffected.
                    keyMap.put(key, record.getEntryId());
                    completed = true;
                } catch (ServerConnectException connectError) {
                    retryCount++;
                    switch (handleConnectionError("Deletion Initialisation: Connection Error While Building Source Key Map",connectError,retryCount)) {
                        case RETRY:
                            logDebug(String.format("Deletion Initialisation: Error while while building Source Key Map [%s]. Retrying...%n%s",
                                    sourceEndpoint.toString(),connectError.getMessage()));
                            break;
                        case ABORT:
                            throw createException(MigrationException.ErrorLevel.FATAL,String.format("User Aborted: Failed to build Source Key Map [%s] after %d attempts%n%s",
                                    sourceEndpoint.toString(),retryCount,connectError.getMessage()),null,connectError);
                    }
                } catch (Exception ex) {
                    throw new Exception(String.format("Deletion Initialisation: [Source Key Map] Failure While Generating a Key for Source Entry %s\n%s",
                            record.getEntryId(), ex.getMessage()),ex);
                } 
            } while ((!completed));
            if (retryCount > 0) {
                flush();
            }
            index += 1;
            // Progress and cancellation are checked once every 500 records, not per record.
            if (index % 500 == 0) {
                progress.set(computeProgress(3,index / sourceRecordCount));
                log(String.format(sourceConnection.resolveTokens("Deletion Matching Key Generation from [#Form#] %s. %d of %d records processed"),
                       sourceEndpoint.toString(), index, sourceRecordCount));
                checkCancelled(); // exit cleanly of user has cancelled
            }
        }
        progress.set(computeProgress(3,1f));
        log(String.format(sourceConnection.resolveTokens("Deletion Matching Key Generation from [#Form#] %s Completed. %d records processed"),
               sourceEndpoint.toString(), index, keyMap.size()));
        return keyMap;        
    }
  
     
    /**
     * Identify Target records that should be deleted. 
     * @param deletionList - (output) the list of matches to record - adds all target records to deletion list EXCEPT those that matched a source record.
     * Only adds identifier field value as others are unrequired at this point
     * @param targetData - the target records to review
     * @param sourceKeyIndex - known index of all source records that should be excluded
     * @return the deletion list
     */
    private List<DataRow> selectUnmatchedTargets(List<DataRow> deletionList, RecordSet targetData,Map<String,String> sourceKeyIndex) throws Exception {
        int index = 0;
        for (Record record : targetData.entryCollection()) {
            // This key must come out in the same form as the source keys built by
            // buildKeyFromMappings from matchFields, because the lookup is an exact string match.
            // If the two formats differ, no target matches and every target in scope becomes a
            // deletion candidate.
            String tgtKey = KeyUtils.buildKeyFromTarget(record);
            String sourceID = sourceKeyIndex.get(tgtKey);
            if (sourceID == null) { // couldn't find a source ID with this key so it is not matched and should be deleted
                // Only the entry id is stored. The display columns stay null until loadDisplayData
                // runs.
                deletionList.add(new DataRow(record.getEntryId(),null,null,null,null,null));
            }
            index += 1;
            if (index % 500 == 0) {
                progress.setValue(computeProgress(4,index / targetData.size()));
                log(String.format(sourceConnection.resolveTokens("Deletion selection. %d of %d records processed"),index,targetData.size()));
                checkCancelled(); // exit cleanly of user has cancelled
            }
        }
        progress.setValue(computeProgress(4,1f));
        log(String.format(sourceConnection.resolveTokens("Deletion Selection Complete. %d deletion candidates added"),
               deletionList.size()));
        return deletionList;
    }
    
     
    /**
     * Identify Target records that should be deleted.
     * Add all retrieved records to index for deletion
     * @param deletionList - (output) the list of matches to record - adds all target records to deletion list 
     * Only adds identifier field value as others are unrequired at this point
     * @param targetData
     * @return the deletion list
     */
    private List<DataRow> selectAllTargets(List<DataRow> deletionList, RecordSet targetData) throws Exception {
        int index = 0;
        for (Record record : targetData.entryCollection()) {
            // Every retrieved target that survived the exclusion becomes a candidate, with no key
            // building.
            deletionList.add(new DataRow(record.getEntryId(),null,null,null,null,null));
            index += 1;
            if (index % 500 == 0) {
                progress.setValue(computeProgress(4,index / targetData.size()));
                log(String.format(sourceConnection.resolveTokens("Deletion selection (Matching). %d of %d target records processed"),index,targetData.size()));
                checkCancelled(); // exit cleanly of user has cancelled
            }
        }
        progress.setValue(computeProgress(4,1f));
        log(String.format(sourceConnection.resolveTokens("Deletion selection (Matching) Complete. %d target records processed. %d deletion candidates found"),
                targetData.size(), deletionList.size()));
        return deletionList;
    }

    /**
     * Step Five: Retrieve the display data for the candidates, add to the Data rows
     * @param deletionList where to store retrieved data
     * @throws Exception if critical error occurs
     */
    private void loadDisplayData(List<DataRow> deletionList ) throws Exception {
        // The page size is the smaller of the server maximum and 100.
        int batchSize = Integer.min(context.getTargetConnection().getMaxFieldLength(), 100); // don't bother with more than 100 at a time...
        LinkedHashMap<String,FieldDef> displayFieldMap = targetEndpoint.getFieldsByName(displayFields);
        RecordSet batch = null;
        int retryCount = 0; 
        List<String> idList = new ArrayList<> (batchSize);
        // create a list of all the field objects to display on the form 
        List<FieldDef> displayFieldObjectList = new ArrayList<> (displayFieldMap.values());
        // the candidates deletion list contains the identifiers we need
        int startIndex = 0;
        // extract the IDs from the DataRows that we need this time...
        for (DataRow row : deletionList) {
            // Ids are collected in candidate order. startIndex walks this list, and
            // deletionCandidates is indexed the same way.
            idList.add(row.identifierProperty().getValue());
        }
        do { // retrieve records for next block
            checkCancelled(); // exit cleanly of user has cancelled
            try {
                batch = null;
                batch = targetConnection.queryEntriesByIds(this.targetEndpoint.getName(), idList, startIndex, batchSize, displayFieldMap);
            } catch (ServerConnectException connectError) {
                retryCount++;
                switch (handleConnectionError("Deletion Initialisation: Connection Error While Retrieving Records",connectError,retryCount)) {
                    case RETRY:
                        logDebug(String.format("Deletion Initialisation: Error while retrieving records from %s. Retrying...%n%s",sourceEndpoint.toString(),connectError.getMessage()));
                        break;
                    case ABORT:
                        throw createException(MigrationException.ErrorLevel.FATAL,String.format("User Aborted: Failed to retrieve records after %d attempts%n%s",retryCount,connectError.getMessage()),null,connectError);
                }
            } catch (Exception ex) {
                throw createException(MigrationException.ErrorLevel.MAPPING_LEVEL,String.format("Deletion Initialisation: Failed to retrieve display records [%s].%n%s",
                        sourceEndpoint.toString(), ex.getMessage()), null, ex);
            }   
            if (batch != null) {
                retryCount = 0;
                if (retryCount > 0) {
                    flush();
                }
                // fill in the blank DataRow objects with the retrieved data
                // ASSUME the datarows in the deletion list are matched to the retrieved records (same query, same sort order)
                for (int index = startIndex; index < startIndex + batch.size(); index++ ) {
                    DataRow candidate = deletionCandidates.get(index); // get the candidate for this row of columns
                    Record record = batch.getEntry(candidate.identifierProperty().get()); // should be the one...
                    // Value positions follow displayFieldObjectList, which takes the insertion
                    // order of displayFieldMap. The switch fills only five columns, so display
                    // fields after the fifth are fetched and formatted but never shown.
                    for (int fieldIndex = 0; fieldIndex < record.getValueCount(); fieldIndex++) { // process each field (column) in turn
                        String dispVal = targetConnection.formatFieldValue(displayFieldObjectList.get(fieldIndex),record.getValue(fieldIndex).value);   
                        switch (fieldIndex) {
                            case 0:
                                candidate.column1Property().setValue(dispVal);
                                break;
                            case 1:
                                candidate.column2Property().setValue(dispVal);
                                break;
                            case 2:
                                candidate.column3Property().setValue(dispVal);
                                break;
                            case 3:
                                candidate.column4Property().setValue(dispVal);
                                break;
                            case 4:
                                candidate.column5Property().setValue(dispVal);
                                break;
                        }
                    }
                } 
                startIndex += batch.size();
                if (batch.size() == targetConnection.getMaxFieldLength()) {
                    progress.setValue(computeProgress(5,startIndex / idList.size()));
                    log(String.format("Deletion Candidate Display Data Retrieval from '%s'. %d of %d records retrieved",
                            targetEndpoint.toString(), startIndex, idList.size()));
                }  
            }
        } while ((batch == null) || (batch.size() == batchSize));
        progress.setValue(computeProgress(5,1));
        log(String.format("Deletion Candidate Display Data Retrieval from '%s' Complete.",targetEndpoint.toString()));
    }
    
    /**
     * Return effort in input units consumed to date
     * @return 
     */
    private double computeEffort(int step, double fractionOfStepComplete){
        // Stage weights: target load, source load, source matching, target matching and display
        // load. Example: 1000 targets with 3 fields, 800 sources with 2 fields and 4 display
        // fields gives 3000 + 1600 + 800 + 1000 + 1000/10*4 = 6800.
        int effortCompleted;
        
        // get value for target load
        if (step == 1) {
         effortCompleted = ((int) (fractionOfStepComplete
                          * targetRecordCount));
        } else {
            effortCompleted = targetRecordCount * targetFieldMap.size();
        }
         // get value for source load
         if (step <= 2) {
             effortCompleted += (int) (fractionOfStepComplete * sourceRecordCount);
         } else {
             effortCompleted += sourceRecordCount * sourceFieldMap.size();
         }
         // get value for source matching
        if (step <= 3) {
         effortCompleted  += (int) (fractionOfStepComplete
                          * sourceRecordCount);
        } else {
             effortCompleted += sourceRecordCount;
        }  
         // get value for target matching
        if (step <= 4) {
         effortCompleted  += (int) (fractionOfStepComplete
                          * targetRecordCount);
        } else {
             effortCompleted += targetRecordCount;
        }
        
        if (step <= 5) {
            effortCompleted  += (int) ((fractionOfStepComplete
                    * targetRecordCount) / 10 * displayFields.size());
        } else {
            // targetRecordCount is divided by 10 in integer arithmetic before the multiply. For
            // example 1005/10*4 = 400.
            effortCompleted  += (targetRecordCount / 10 * displayFields.size());
        }
        
        if (effortCompleted > effortTotal) {
           return 1f;   
        } else {
        return effortCompleted / effortTotal;
        }
    }
    
    
    /**
     * Create a progress update value as a fraction of the total effort
     * @param step {1-5}
     * @param fractionOfStepComplete
     * @return 
     */
    private double computeProgress(int step, double fractionOfStepComplete){
       // Step 10 is above every stage number, so all stages count as complete.
       double totalEffort = computeEffort(10,1f);
       double effortCompleted = computeEffort(step,fractionOfStepComplete);
       
       return effortCompleted / totalEffort;
    }
    
    /**
     * The returned list is backed by deletionCandidates, not a copy, so changes through it show up
     * in this step.
     */
    public ObservableList<DataRow> getDeletionCandidates() {
        return FXCollections.observableList(FXCollections.observableList(deletionCandidates));
    }
    
   

    public int getTargetRecordCount() {
        return targetRecordCount;
    }
    
  
    
    /**
     * Emptying the list leaves it in place for reuse; the step's reference to it is not replaced.
     */
    public void clearCandidates() {
        if (deletionCandidates != null) {
           deletionCandidates.clear();
        }
    }
    
    @Override
    public String toString() {
        return String.format("%s step [%s->%s]",getStepName(),sourceEndpoint.toString(),targetEndpoint.toString());
    }
 
    /**
     * DEFAULT on the step means the session-wide migration method applies.
     */
    public final MigrationServer.MigrationMethod getMigrationMethod(){
            return stepSettings.getMigrateMethod() == MigrationServer.MigrationMethod.DEFAULT?
               migrationOptions.getMigrateMethod() : stepSettings.getMigrateMethod();
     }      
    
    
}
