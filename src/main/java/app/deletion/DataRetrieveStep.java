package app.deletion;

import app.execution.ValueSetFactory;
import migration.error.MigrationException;
import migration.error.MigrationException.ErrorLevel;
import diagnostics.LogEntry;
import diagnostics.Logger.LogLevel;
import app.form.FieldDef;
import app.form.Form;
import mapping.AssignmentMapping;
import mapping.DataMappingDefinition;
import mapping.FieldMapping;
import mapping.IdListMapping;
import mapping.IdReplaceMapping;
import mapping.LookupMapping;
import mapping.ReferenceFieldMapping;
import mapping.SimpleMapping;
import mapping.ValueMapping;
import mapping.ValueSetInclusionFilter;
import migration.MigrationServer;
import migration.ServerConnectException;
import records.FieldValue;
import records.RecordSet;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * Class responsible for executing the retrieve step of the migration process
 * Retrieves the data from the source system
 * 
 */

  public class DataRetrieveStep extends EntryStep {

    public static final int DEFAULT_LEVEL = 1;
    
    /**
     *  Record query to use for the retrieve step
     */
    private MigrationServer.QueryContext filterQuery;
    
    /**
     * interface to source server
     */
    private final MigrationServer dataAccess;
     /**
      * Source form
      */
    private final Form sourceForm;
    
    /**
     * target Form
     */
    private final Form targetForm;
    
    /**
     * A null inclusionValueField means there is no inclusion filter, and execute then pages the
     * source query directly.
     */
    private final FieldDef inclusionValueField;
    private final FieldDef inclusionTargetField;
    private final boolean includeNulls;
    
    /**
     * Max number of records to retrieve per chunk
     */
    private int totalCount;
    
    /**
     * total number of records that this step will retrieve
     */
    protected int totalRecords;
    
    /**
     * Field list to retrieve
     */
    private final LinkedHashMap<String, FieldDef> fieldMap;
    
    
    /**
     * This is null until initResultSet and after cleanup. It holds at most totalCount records per
     * chunk.
     */
    private RecordSet resultSet;
    
    private int progress2 = 0;  // item weight of this step
    
    /**
     * list position to retrieve the next record
     */
    private int currentIndex;
    
    /**
     * The cursor is created on the first inclusion-filtered execute and cleared by cleanup.
     */
    private MigrationServer.ValueSetCursor inclusionCursor;

    /**
     * Creates the data retrieve step, which retrieves the data from the
     * source server.
     *
     * @param parentStep
     *            The parent migration object
     * @param stepDefinition
     *            Definition of the migration step to create
     * @throws java.lang.Exception on invalid data mapping definition or data retrieval error
     */
    DataRetrieveStep(DataMigrateStep parentStep, DataMappingDefinition stepDefinition) throws Exception {
      
      super(parentStep, StepType.DATA_RETRIEVE, stepDefinition);

      sourceForm = parentStep.context.getSourceCache().getForm(stepDefinition.getSourceForm());
      targetForm = parentStep.context.getTargetCache().getForm(stepDefinition.getTargetForm());
      dataAccess = parentStep.context.getSourceServer();
      
      // Both cache lookups run before these checks, so nothing else is read from the forms until
      // both are known to be non-null.
      if (sourceForm == null) {
        throw new Exception(String.format(parentStep.context.getSourceServer().resolveTokens("Source [#Form#] '%s' not found"), stepDefinition.getSourceForm()));
      }
      
      if (targetForm == null) {
        throw new Exception(String.format(parentStep.context.getTargetServer().resolveTokens("Target [#Form#] '%s' not found"), stepDefinition.getTargetForm()));
      }

      // build query for subsequent calls to get next records
      try {
        // This query is built before refreshCount, which counts records with it.
        filterQuery = parentStep.context.getSourceServer().buildQualifier(sourceForm.getName(), 
                                                    parentStep.context.getVariables(), 
                                                    stepDefinition.getSourceQualification());
      } catch (Exception ex) {
        throw new Exception(String.format("Invalid Source Data Filter Query%n%s", parentStep.context.getSourceServer().resolveTokens(ex.getMessage())));
      }
 
      List<LogEntry> errors = new ArrayList<>();
      // collectErrors returns false on any error, and only the first collected message is
      // reported.
      if (!stepDefinition.getInclusionFilter().collectErrors(errors, "")) {
          throw new Exception(String.format("Invalid Inclusion Filter: %n%s",
                  errors.get(0).getMessage()), null);
      }
      
      this.inclusionValueField = definition.getInclusionFilter().getValueSetField();
      this.inclusionTargetField = definition.getInclusionFilter().getFilterSourceField();
      this.includeNulls = definition.getInclusionFilter().getNullValueAction() == ValueSetInclusionFilter.NullValueAction.INCLUDE_ENTRY;
     
      // validate source object
      if ( !sourceObjectCache.hasForm(sourceForm.getName())) {
        throw new Exception(sourceObjectCache.resolve("Source [#Form#] does not exist on Server"), null);
      }
      
      // validate target form
      if ( !targetObjectCache.hasForm(targetForm.getName())) {
        throw new Exception(targetObjectCache.resolve("Target [#Form#] does not exist on Server"), null);
      }
    
        // collect the fields in the Form defintion
      fieldMap = new LinkedHashMap<>();
  
      // add the fields in the data mapping definition
      for (String fieldName : stepDefinition.getMappedFields()) {
          FieldDef fld;
          
          try {
              fld = sourceObjectCache.getField(stepDefinition.getSourceForm(), fieldName); 
          } catch (Exception ex) {
              throw new Exception(String.format("Failed to retrieve Source %s Info: %s%n%s",
                                                sourceSchema, fieldName, ex.getMessage()), null);
          }
          
          if (fld != null) {
              // Entries are keyed by the name the server returns and keep insertion order. The
              // RecordSet columns therefore follow the mapped-field order, and a name listed twice
              // keeps one entry.
              fieldMap.put(fld.getName(), fld);
          } else {
              throw new Exception(String.format("%s '%s' does not exist on source form",sourceSchema, fieldName), null);
          }
      }
      
      // Verify that each mapping is valid
      for (FieldMapping mapping : stepDefinition.getFieldMappings().getMap().values()) {
          // Variable targets must be declared on the definition. All other targets must exist on
          // the target form and not be excluded by the target connection, and their details are
          // re-read only after both checks pass.
          switch (mapping.getTargetKind()) {
              case VARIABLE:
                  // Make sure the variable exists
                  if (definition.getDefinition().getVariable(mapping.getTargetField()) == null) {
                      throw new Exception(String.format("Temporary Variable %s does not exist on %s", 
                                                         mapping.getTargetField(), 
                                                         definition.getIdentifier()));
                  }
                  break;
              default:
                  // Check to see if the target field exists
                  FieldDef targetField = targetObjectCache.getField(targetForm.getName(), mapping.getTargetField());
                  if (targetField == null) {
                      throw new Exception(String.format("Field %s does not exist on %s", 
                                                         mapping.getTargetField(), 
                                                         definition.getTargetForm()));
                  }
                  // Check to see if the field can be mapped
                  if (targetObjectCache.getConnection().isExcluded(targetField)) {
                      throw new Exception(String.format("Field %s cannot be mapped",
                                                         mapping.getTargetField(), 
                                                         definition.getTargetForm()));
                  }
                  // Ensure that local copy of the field is up-to-date
                  targetObjectCache.readFieldDetails(targetForm.getName(), mapping.getTargetField());
                  break;
          }
          // ensure the source fields exist
          switch (mapping.getType()) {
              // Each mapping type is validated on its own. Any failure, including one thrown
              // inside the try, leaves as a plain Exception naming the target field, with the
              // exception class name used when there is no message.
              case Assignment: {
                  try {
                      AssignmentMapping assignment = (AssignmentMapping)mapping;
                      definition.getProject().buildAssignment(definition, 
                                                                     assignment.getTargetKind(),
                                                                     assignment.getTargetField(), 
                                                                     assignment.getAssignmentText());
                  } catch (Exception ex) {
                      throw new Exception(String.format("Validation of the Assignment Expression for '%s' failed%n%s", mapping.getTargetField(),
                                                         ex.getMessage() == null ? ex.getClass().getName() : ex.getMessage()));
                  }
                  break;
              }
              case Reference: {
                  // Reference mappings are rejected up front unless the source connection is
                  // transactional.
                  if (!this.sourceConnection.isTransactional()) {
                      throw new Exception(String.format("Reference Mappings are not supported for %s Servers",
                                                         this.sourceConnection.getServerName()));
                  }
                  try {
                      StringBuilder errorText = new StringBuilder();
                      
                      ((ReferenceFieldMapping)mapping).checkErrors(errorText, 
                                                                       stepDefinition.getProject(), 
                                                                       stepDefinition.getFieldMappings());
                      if (errorText.length() > 0) {
                          throw new Exception(String.format("Validation of the Reference Mapping for '%s' failed%n%s",
                                                             mapping.getTargetField(), errorText.toString()));
                      }
                  } catch (Exception ex) {
                      throw new Exception(String.format("Validation of the Reference Mapping for '%s' failed%n%s", mapping.getTargetField(),
                                                         ex.getMessage() == null ? ex.getClass().getName() : ex.getMessage()));
                  }
                  break;
              }
              case Value: {
                  try {
                      StringBuilder errorText = new StringBuilder();
                      if (((ValueMapping)mapping).validateProject(errorText, 
                                                                              stepDefinition.getProject(), 
                                                                              stepDefinition.getFieldMappings()) > 0) {
                          throw new Exception(String.format("Validation of the Value Mapping for '%s' failed%n%s",mapping.getTargetField(), 
                                                             errorText.toString()));
                      }
                  } catch (Exception ex) {
                      throw new Exception(String.format("Validation of the Value Mapping for '%s' failed%n%s", mapping.getTargetField(),
                                                         ex.getMessage() == null ? ex.getClass().getName() : ex.getMessage()));
                  }
                  break;
              }
              case Lookup: {
                  try {
                      StringBuilder errorText = new StringBuilder();
                      if (((LookupMapping)mapping).validateMapping(errorText, 
                                                                                         stepDefinition.getProject(), 
                                                                                         stepDefinition.getFieldMappings()) > 0) {
                          throw new Exception(String.format("Validation of the Lookup Mapping for '%s' failed%n%s", mapping.getTargetField(), 
                                                             errorText.toString()));
                      }
                  } catch (Exception ex) {
                      throw new Exception(String.format("Validation of the Lookup Mapping for '%s' failed%n%s", mapping.getTargetField(),
                                                         ex.getMessage() == null ? ex.getClass().getName() : ex.getMessage()));
                  }
                  break;
              }
              case Simple: {
                  try {
                      StringBuilder errorText = new StringBuilder();
                      if (((SimpleMapping)mapping).countErrors(errorText, 
                                                                                       stepDefinition.getProject(), 
                                                                                       stepDefinition.getFieldMappings()) > 0) {
                          throw new Exception(String.format("Validation of the Simple Mapping for '%s' failed%n%s", mapping.getTargetField(), 
                                                             errorText.toString()));
                      }
                  } catch (Exception ex) {
                      throw new Exception(String.format("Validation of the Simple Mapping for '%s' failed%n%s", mapping.getTargetField(),
                                                         ex.getMessage() == null ? ex.getClass().getName() : ex.getMessage()));
                  }
                  break;
              }
              case IDList: {
                  try {
                      StringBuilder errorText = new StringBuilder();
                      if (((IdListMapping)mapping).validateMapping(errorText, 
                                                                                             stepDefinition.getProject(), 
                                                                                             stepDefinition.getFieldMappings()) > 0) {
                          throw new Exception(String.format("Validation of the ID List Mapping for '%s' failed%n%s", mapping.getTargetField(), 
                                                             errorText.toString()));
                      }
                  } catch (Exception ex) {
                      throw new Exception(String.format("Validation of the ID List Mapping for '%s' failed%n%s", mapping.getTargetField(),
                                                         ex.getMessage() == null ? ex.getClass().getName() : ex.getMessage()));
                  }
                  break;
              }
              case IDReplace: {
                  try {
                      StringBuilder errorText = new StringBuilder();
                      if (((IdReplaceMapping)mapping).collectErrors(errorText, 
                                                                                        stepDefinition.getProject(), 
                                                                                        stepDefinition.getFieldMappings()) > 0) {
                          throw new Exception(String.format("Validation of the Encoded Query String Mapping for '%s' failed%n%s", mapping.getTargetField(), 
                                                             errorText.toString()));
                      }
                  } catch (Exception ex) {
                      throw new Exception(String.format("Validation of the Encoded Query String Mapping for '%s' failed%n%s", mapping.getTargetField(),
                                                         ex.getMessage() == null ? ex.getClass().getName() : ex.getMessage()));
                  }
                  break;
              }
              default:
                  break;
          }
          
          // This runs once per mapping, and each run queries the source count again. With no
          // mappings the constructor leaves totalCount and totalRecords at 0 until refreshCount is
          // called.
          refreshCount();
      }
      
      applyInclusionFilter();
      
      // This call needs fieldMap filled, because the weight is derived from its size.
      updateProgress();

    }  // end constructor

    /**
     * Register the fields used by the inclusion filter with the value set factory
     * @throws Exception On error applying the inclusion filter
     */
    private void applyInclusionFilter() throws Exception {
        
        
        Set<String> inclusionFields = project.getValueSetFields(definition);
        
        // if the definition uses inclusion fields, then add them to the value set factory
        if (inclusionFields.size() > 0) {
            // Fields are registered only when the definition has value-set fields. Otherwise no
            // factory is fetched or created.
            ValueSetFactory valueSetFactory = context.getRecordCache().getOrCreateFactory(definition, 0);
        
            valueSetFactory.addFields(inclusionFields);        
        }
    }

    /**
     * Compute the item weight from the number of retrieved fields
     */
    private void updateProgress() {
        // The item weight rises by one per full multiple of getMaxFieldLength() in the field count
        // and is capped at 10, so it runs from 1 to 10. Example: 250 fields with a max of 100 give
        // 1 + 250 / 100 = 3 under integer division. The max must be non-zero or this throws
        // ArithmeticException.
        progress2 = Integer.min(10, 1 + (fieldMap.size() * 1) 
                                                   / dataAccess.getMaxFieldLength());
    }

    @Override
    public double getItemWeight() {
        return progress2;
    }

    public int getTotalRecords() throws Exception {
        return totalRecords;
    }

    /**
     * Refresh the counter tracking the total records for this step
     *
     * @throws Exception when query error occurs
     */
    public final void refreshCount() throws Exception {
      
        // totalCount is the parent's chunk size, the most records resultSet gathers before execute
        // returns.
        totalCount = parentStep.getChunkSize();
        applyInclusionFilter();
        // countSourceRecords counts with filterQuery, so the query must already be built.
        countSourceRecords();
    }

    /**
     * initialize the result set.
     */
    public void initResultSet() {
        // This must run before execute, since retrieveBatch reads resultSet. Columns follow
        // fieldMap order.
        resultSet = new RecordSet(new ArrayList<>(fieldMap.keySet()), 0);
    }
    
    /**
     * get the current result set
     *
     * @return current result set
     */
    public RecordSet getResultSet() {
        return resultSet;
    }

    /**
     * Step execution routine
     * @return True if the step is complete
     * @throws Exception if step execution encounters a fatal error
     */
    @Override
    public boolean execute() throws Exception {
      
        // Without an inclusion value field the source query is paged directly. Otherwise paging
        // runs inside each inclusion query.
        if (inclusionValueField == null) {
            currentIndex = retrieveBatch(currentIndex, true);
            // 0 means both "start from the first record" and "end reached", so a call after
            // completion begins a new pass from the top.
            return currentIndex == 0;  // Status = 0 when end of List is reached
        }
        
        currentIndex = statusToText(currentIndex);
        // The step is done only when the current inclusion query is exhausted and the cursor has
        // no values left.
        return currentIndex == 0 && !inclusionCursor.hasMore();   
    }

    /**
     * Retrieve a series of records into the result set
     *
     * @param startIndex starting index to retrieve
     * @return 0 when end of source list is reached or an index to use to begin the next retrieve
     * @throws Exception on fatal retrieve error
     */
    private int retrieveBatch(int startIndex, boolean recordProgress) throws Exception {
        RecordSet batch = null;  // list to hold a retrieved batch
        int retryCount = 0;

        // The loop repeats after a retried connection error, while batch is still null. It also
        // repeats while the list is not exhausted and the chunk is short of totalCount. A non-zero
        // return therefore always means the chunk is full.
        do {
            // Each query asks for at most getMaxFieldLength() records and never more than the room
            // left in the chunk. Example: chunk 500, 420 already held, max 100 gives 80.
            int retrieveSize = Integer.min(sourceConnection.getMaxFieldLength(), 
                                           totalCount - resultSet.size());

            try {
                // Cleared before each attempt so that a failed query leaves null and the loop
                // retries from the same startIndex and size.
                batch = null;
                batch = sourceConnection.queryEntries(sourceForm, filterQuery, startIndex, retrieveSize, fieldMap);
            } catch (ServerConnectException connectError) {
                retryCount++;
                
                // RETRY logs and loops again with batch null. ABORT throws a FATAL exception
                // carrying the attempt count.
                switch(handleConnectionError("Connection Error While Retrieving Records", connectError, retryCount)) {
                    case RETRY:
                        logError(String.format("Error while retrieving records from %s. Retrying...[%d]%n%s", 
                                                sourceForm.toString(), retryCount, connectError.getMessage()));
                        break;
                    case ABORT:
                        throw createException(ErrorLevel.FATAL, 
                                              String.format("Failed to retrieve records after %d attempts%n%s", 
                                                            retryCount, connectError.getMessage()), null, connectError);
                }
            } catch (Exception ex) {
                // Any other failure is not retried. The FATAL exception thrown from the
                // ServerConnectException handler does not land here, because an exception thrown
                // in one catch block skips the sibling catch clauses.
                throw createException(ErrorLevel.MAPPING_LEVEL, 
                                      String.format("Failed to retrieve records%n%s", ex.getMessage() == null ? ex.getClass().getName() : ex.getMessage()), null, ex);
            }
            
            if (batch != null) {
                // Retry events logged during failed attempts are flushed once a query succeeds.
                if (retryCount > 0) {
                    // Flush retry events to log
                    flush();
                }
                retryCount = 0;
                resultSet.addAll(batch);  // Add the retrieved batch to the result set
                // calculate the starting point of the next retrieve
                startIndex += batch.size();
                
                reportProgress();
                
                // A short batch means the source list is exhausted. The index drops to 0, which
                // both ends the loop and tells the caller the list is done. A list that ends
                // exactly on a full batch is only detected when the next query returns 0 records.
                if (batch.size() < retrieveSize) {
                    // return end of list flag
                    startIndex = 0;
                }
            }
        } while (batch == null || (startIndex > 0 && resultSet.size() < totalCount));

                
        if (retryCount > 0) {
            // Flush retry events to log
            flush();
        }
        // Return 0 on last retrieve or return index of next retrieve
        return startIndex;
    }

    /**
     * Retrieve records filtered by the next values of the inclusion value set
     * @param startIndex starting index to retrieve
     * @return 0 when the current inclusion query is exhausted or an index to use to begin the next retrieve
     * @throws Exception on fatal retrieve error
     */
    private int statusToText(int startIndex) throws Exception {
      
        // This is taken afresh from includeNulls on every call. The first query built in each call
        // that enters the loop carries the null-value flag, and later queries in the same call do
        // not.
        boolean incNulls = includeNulls;
        
        // The cursor is built on the first inclusion call and kept until cleanup clears it, so the
        // value set is read once while it lives.
        if (inclusionCursor == null) {
            Set<FieldValue> inclusionFilterValueSet;
            
            if (definition.getInclusionFilter().getFilterType() == ValueSetInclusionFilter.FilterType.ADHOC_QUERY) {
                inclusionFilterValueSet = collectInclusionValues();
            } else {
                // get the set of values to use for the inclusion filter
                inclusionFilterValueSet = context.getRecordCache().getInclusionValueSet(definition.getInclusionFilter());
            }
            if (inclusionFilterValueSet == null) {
                throw new Exception("Unable to retrieve inclusion value set");
            }
            inclusionCursor = new MigrationServer.ValueSetCursor(sourceConnection, 
                                                                 inclusionFilterValueSet, 
                                                                 inclusionValueField);
            inclusionCursor.reset();
        }
        
        // if there are records in the current batch, then retrieve them now
        if (startIndex > 0) {
           startIndex = retrieveBatch(startIndex, false);
        }
        
        if (startIndex == 0) {
            
            int inclusionIndex = inclusionCursor.getPosition();
            
            // The loop stops when the chunk is full, when the cursor is 1000 positions past
            // inclusionIndex, or when no values remain. The incNulls term allows one query for
            // null values even with an empty value set. retrieveBatch returns non-zero only with a
            // full chunk, which also ends the loop.
            while (resultSet.size() < totalCount  
                    && inclusionCursor.getPosition() < inclusionIndex + 1000
                    && (inclusionCursor.hasMore() || incNulls)) {

                // Progress is reported only after the cursor has moved, so computeFractionPercent
                // is never called at position 0.
                if (inclusionCursor.getPosition() > 0) {
                    // update progress
                    parentStep.setEntriesProcessed(computeFractionPercent());
                    reportProgress();
                }

                // Build the Filter Query based on an inclusion set of values
                sourceConnection.applyValueSet(filterQuery, 
                                               inclusionCursor, 
                                               inclusionTargetField, 
                                               incNulls);
                incNulls = false;  // turn of inclusion of null values after initial query

                definition.getLog().log(LogLevel.DETAIL, "Create Inclusion Query: %s", filterQuery.cachedValue.toString());

                // start retrieve at the first position of the next batch
                startIndex = retrieveBatch(startIndex, false);
            }
        }
        return startIndex;
    }

    private Set<FieldValue> collectInclusionValues() throws Exception {
        // build the initial hash set
        Set<FieldValue> inclusionValueSet = new HashSet<>();
        
        int lastRetrieveIndex = 0;  // list position to retrieve the next record
        RecordSet batch = null;  // list to hold a retrieved batch
        int retryCount = 0;  // number of consecutive connection failures
        
        // look up the form that holds the inclusion values
        
        String valueSetFormName = definition.getInclusionFilter().getValueSetSourceForm();
        Form valueSetForm = sourceObjectCache.getForm(valueSetFormName);
        
        FieldDef valueSetFieldObj = definition.getInclusionFilter().getValueSetField();
               
        // build a field list for the inclusion set from the inclusionField
        LinkedHashMap<String, FieldDef> valueSetFieldMap = new LinkedHashMap<>();
        
        // Only the value field is fetched from the value-set form, so it must exist.
        if (valueSetFieldObj == null) {
            throw new Exception(String.format("Inclusion Value Field %s not found",
                                             definition.getInclusionFilter().getValueSetSourceField()));
        }
        valueSetFieldMap.put(valueSetFieldObj.getName(), valueSetFieldObj);
        
        // The ad-hoc query is built against the value-set form, not the source form, using the
        // same variables.
        MigrationServer.QueryContext adHocQuery = sourceConnection.buildQualifier(valueSetFormName, 
                                                                  context.getVariables(), 
                                                                  definition.getInclusionFilter().getValueSetQuery());

        if (getLogger().isEnabled()) {
            getLogger().log(LogLevel.DETAIL, 
                            "%s: Ad Hoc Inclusion Set Query created: \n%s",
                            definition.getIdentifier(), 
                            adHocQuery.serverQualifier.toString());
        }
        
        // This pages through the value-set form getMaxFieldLength() records at a time until a page
        // comes back shorter. A final page of exactly that size costs one more, empty query. A
        // null batch after a retried connection error repeats the same index.
        do {
            // Cancellation is checked before every page so that a long value-set read can be
            // stopped.
            checkCancelled();
            
            try { 
                // retrieve the batch
                batch = null;
                batch = sourceConnection.queryEntries(valueSetForm, adHocQuery, 
                                                      lastRetrieveIndex, sourceConnection.getMaxFieldLength(), 
                                                      valueSetFieldMap);
                
            } catch (ServerConnectException connectError) {
                retryCount++;
                
                switch(handleConnectionError("Connection Error While Retrieving Inclusion Set Records", connectError, retryCount)) {
                    case RETRY:
                        logError(String.format("Error while retrieving inclusion set records from %s. Retrying...%n%s", 
                                                sourceForm.toString(), connectError.getMessage()));
                        break;
                    case ABORT:
                        throw createException(ErrorLevel.FATAL, 
                                              String.format("Failed to retrieve inclusion set records after %d attempts%n%s", 
                                                            retryCount, connectError.getMessage()), null, connectError);
                }
            } catch (Exception ex) {
                throw createException(ErrorLevel.MAPPING_LEVEL, 
                                      String.format("Failed to retrieve inclusion set records%n%s", ex.getMessage() == null ? ex.getClass().getName() : ex.getMessage()), null, ex);
            }
            // Values go into a HashSet, so a value found on several records is kept once.
            if (batch != null) {
                retryCount = 0;
                
                // add the value set from the set of records
                ValueSetFactory.collectValueSet(dataAccess, inclusionValueSet, batch, valueSetFieldObj.getName());
                
                // calculate the starting point of the next retrieve
                lastRetrieveIndex += batch.size();
                
                reportProgress();
                if (getLogger().isEnabled()) {
                    getLogger().log(String.format("%s: Ad-Hoc Inclusion Set Retrieval from %s. %d records retrieved",
                                                   definition.getIdentifier(), 
                                                   valueSetForm, 
                                                   lastRetrieveIndex),
                                                   LogLevel.DETAIL);
                }
                
            }
        } while (batch == null || batch.size() == sourceConnection.getMaxFieldLength());
        
        if (retryCount > 0) {
            // Flush retry events to log
            flush();
        }
        return inclusionValueSet;
    }

    /**
     * Create the exception to throw when an error occurs in this step.
     *@param errorLevel Error level from the MigrationException class
     * @param message the exception text
     * @param id the id field value to include
     * @param cause original exception
     * @return the migration exception
     */
    @Override
    protected final MigrationException createException(ErrorLevel errorLevel, String message, String id, Throwable cause) {
      
        return buildException(errorLevel, getStepName(), message,
                               sourceForm.toString(), targetForm.toString(), id, cause);
    }

    /**
     * Get the name of this step
     * @return name of the migration step
     */
    @Override
    public String getStepName() {
        return "Data Retrieve";
    }

    /**
     * Get a descriptive string about this step
     * @return formatted description string
     */
    @Override
    public String toString() {
        return String.format("%s step [%s->%s]", getStepName(),
                             sourceForm.toString(), targetForm.toString());
    }

    /**
     * Final cleanup after Data Retrieve step completed
     */
    @Override
    protected void cleanup() {
        // After cleanup, resultSet and inclusionCursor are null. initResultSet must run again
        // before another execute, and the value set is read again on the next inclusion call.
        resultSet = null;
        context.getRecordCache().finishMigration(project, definition);
        inclusionCursor = null;
    }

    /**
     * Reset for a migration restart
     * @throws Exception on validation error
     */
    @Override
    public void reset() throws Exception {
        
        super.reset();
        
        try {
            // The query is rebuilt from the definition and current variables before refreshCount,
            // which counts with it.
            filterQuery = parentStep.context.getSourceServer().buildQualifier(sourceForm.getName(), 
                                                    parentStep.context.getVariables(), 
                                                    definition.getSourceQualification());
        } catch (Exception ex) {
            throw new Exception(String.format("Invalid Source Data Filter Query%n%s", parentStep.context.getSourceServer().resolveTokens(ex.getMessage())));
        }

        refreshCount();
    }

    /**
     * Report the current retrieve progress
     */
    private void reportProgress() {
        updateProgress(resultSet.size(), String.format("Retrieving Records. %d retrieved...", resultSet.size()));
    }

    /**
     * Scale the parent's processed entry count by the position in the inclusion value set
     * @return scaled entry count
     */
    private int computeFractionPercent() {
        // Example: position 250 of a 1000-value set gives 0.25. With parentStep.entriesProcessed
        // at 800 the result is 200, and the cast truncates toward zero.
        double fractionComplete = (double)inclusionCursor.getPosition() / inclusionCursor.size();
        
        return ((int)(parentStep.entriesProcessed * fractionComplete));
    }

    void countSourceRecords() throws Exception {
        int retryCount = 0;
        
        // This loops until the count succeeds or handleConnectionError returns ABORT. Other errors
        // are not retried.
        do {
            try {
                totalRecords = parentStep.context.getSourceServer().countQualified(sourceForm.getName(), 
                                                                filterQuery);
                
                break;
            } catch (ServerConnectException connectError) {
                retryCount++;
                
                switch(handleConnectionError("Connection Error While Counting Source Records",
                        connectError, retryCount)) {
                    case RETRY:
                        logError(String.format("Error while counting source recoreds. Retrying...[%d]%n%s", 
                                                retryCount, connectError.getMessage()));
                        break;
                    case ABORT:
                        throw createException(ErrorLevel.FATAL, 
                                              String.format("Failed to count records after %d attempts%n%s", 
                                              retryCount, connectError.getMessage()), null, connectError);
                }
            } catch (Exception ex) {
                throw new Exception(String.format("Failed to retrieve Source entry count%n%s", ex.getMessage()), null);
            }    
        } while (true);
        
        // retryCount is not reset on success here, so any retries are flushed after the loop.
        if (retryCount > 0) {
            // Flush retry events to log
            flush();
        }
    }
} // end class DataRetrieveStep
