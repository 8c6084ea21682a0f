/*
 * Deletes on the target form, one at a time, each row of a supplied candidate list that is still
 * selected, and counts the rows deleted, failed and skipped. The constructor resolves the source
 * and target forms from the parent step's definition and calls initAudit; reset calls initAudit
 * again, so the audit and summary reporters are attached afresh after each reset. execute walks
 * the list, retries connection errors as handleConnectionError directs, writes one audit entry per
 * row when auditing is on, and writes a summary only if something was deleted. execute,
 * buildSummary, createResult and cleanup all share the three counters, and cleanup empties the
 * list and zeroes them.
 */
package app.deletion;

import app.execution.DataRow;
import app.execution.Execution;
import app.form.Form;
import diagnostics.Logger;
import migration.ServerConnectException;
import migration.error.MappingTerminatedException;
import migration.error.MigrationException;
import migration.report.FilteredReport;
import migration.report.SummaryReport;
import records.Result;

import java.util.List;

/**
 * Scans list of selected deletion candidates and deletes each entry on the target in turn
 */
public class  TargetDeleteStep extends ChildStep{
    private static final int MAX_COLUMNS = 4;

    /**
     * Data Members
     */
    
    public final Form targetEndpoint;
    public final Form sourceEndpoint;
    /**
     * Holds the caller's list by reference, so the clear in cleanup empties the caller's list as
     * well.
     */
    private List<DataRow> deleteList;
    protected FilteredReport auditLog; // enables update of migration audit table
    protected SummaryReport reporter; // enables update of summary table
    
    /**
     * The three counters are zeroed at the start of each execute run that has candidates, and
     * again in cleanup.
     */
    private int deletedCount = 0; // records successfully deleted
    private int errorCount = 0; // failure count (all levels)
    private int skippedCount = 0; // undeleted records

    public TargetDeleteStep(DmdMigrationStep parentStep, int targetCount,
            List<DataRow> deleteList) throws Exception {
        super(parentStep,StepType.TARGET_DELETE);
        this.sourceEndpoint = parentStep.definition.findSourceForm();
        this.targetEndpoint = parentStep.definition.findTargetForm();
        this.deleteList = deleteList;
        initAudit();
    }
    
    /**
     * When migrate reporting is off, both auditLog and reporter end up null, so execute writes
     * neither audit entries nor a summary.
     */
    private void initAudit() throws Exception {
        reporter =  context.getSourceDmlCache();
        if (migrationOptions.isWriteMigrateReport()) { // only update audit records if entry based migration
           auditLog = parentStep.getLogger2();
           auditLog.setFilterLevel(migrationOptions.getMigrateReportLevel());
        } else {
          auditLog = null;
          reporter = null;
        }
    }

    /**
     *  Deletes each confirmed deletion candidate on the target
     */
      
    @Override
    public boolean execute() throws Exception {
        String skipMessage = "[Deletion] User Skipped at Confirm Stage";
        /**
         * Step One: Confirmed Entries from index
         */
        int confirmedDeletionCount = countConfirmed();
        // An empty list ends at full progress and returns true without touching the counters, the
        // audit log or the summary.
        if (deleteList.isEmpty()) { // allow zero request - nothing to do...
            progress.set(1f);
            log(String.format("Deletion of Entries on %s Skipped - No Deletion Candidates found",targetEndpoint.toString()));
            return true;
        }
       
        // This branch only logs and does not return, so the loop still runs and counts every row
        // as skipped and audits it.
        if (confirmedDeletionCount == 0) {
            progress.set(1f);
            log(String.format("Deletion of Entries on %s Skipped - User Cancelled Deletion",targetEndpoint.toString()));
        }
                                    
        deletedCount = 0;
        errorCount = 0;
        skippedCount = 0;
        
        /**
         * Step Two: Delete the entries
         */
        Exception fatalException = null;
        
        // This call sits outside the try, so a cancellation here goes straight to the caller
        // rather than through the fatalException handling below.
        checkCancelled(); // throws exception if user has cancelled prematurely
        try {
            log(String.format("[%s] Deletion of Entries on \'%s\' Started...",definition.getIdentifier(), targetEndpoint.toString()));
            
            for  (DataRow candidate : deleteList) {
                String targetID = candidate.identifierProperty().getValue();
                Result.Action migrateStatus = Result.Action.INCOMPLETE;
                Result.Status deleteStatus = Result.Status.VALID;
                String msg = "";                
                if (candidate.selectedProperty().getValue()) {
                    // do the deletion
                    int retryCount = 0;
                    // The loop repeats until the entry is deleted or its status turns to ERROR; a
                    // RETRY result leaves both unchanged, so the same entry is tried again.
                    do {
                        try {  
                            targetConnection.matchesValue(targetEndpoint.getName(), targetID);
                            if (getLogger().isEnabled()) {
                                 getLogger().log(String.format("Entry Deleted [%s]",targetID), Logger.LogLevel.DETAIL);
                            }
                            deletedCount += 1;
                            migrateStatus = Result.Action.DELETED;
                        } catch (ServerConnectException connectError) {
                        retryCount++;
                                // The ABORT exception is thrown from inside a catch clause, so the
                                // sibling catch (Exception) does not see it; it leaves the loop
                                // and lands in the outer catch as the fatal exception. Any result
                                // other than RETRY or ABORT also leaves the statuses unchanged,
                                // which starts another attempt.
                                switch (handleConnectionError("Connection Error While Deleting Records",connectError,retryCount)) {
                                    case RETRY:
                                        logDebug(String.format("Error while deleting entry %s [%s]. Retrying...%n%s",
                                                targetID, targetEndpoint.toString(),connectError.getMessage()));
                                        break;
                                    case ABORT:
                                        throw createException(MigrationException.ErrorLevel.FATAL,String.format("User Aborted: Failed to delete entry %s [%s] after %d attempts%n%s",
                                                targetID, targetEndpoint.toString(),retryCount,connectError.getMessage()),null,connectError);
                                }
                        } catch (Exception ex) { 
                            // Any non-connection failure is entry-level: it is logged and counted
                            // once, and the ERROR status ends the retry loop, so processing moves
                            // on to the next row with no further retry.
                            context.getLogger().log(createException(MigrationException.ErrorLevel.ENTRY_LEVEL,
                                    String.format("Failed to delete entry [%s] %n%s",targetID,ex.getMessage()),null,ex));
                            errorCount += 1;
                            deleteStatus = Result.Status.ERROR;
                            msg = ex.getMessage();
                        }   
                    } while ((migrateStatus != Result.Action.DELETED)    // entry deleted
                            && (deleteStatus == Result.Status.VALID));      // or non-recoverable error occurred
                    // Runs only after at least one connection retry for this entry.
                    if (retryCount > 0) {
                        flush();
                    }
                } else { // user skipped this one
                    skippedCount += 1;
                    deleteStatus = Result.Status.SKIP;
                    msg = skipMessage; 
                }
               // Exactly one audit row is written per candidate; migrateStatus stays INCOMPLETE
               // unless the deletion succeeded.
               if (auditLog != null) {
                   auditLog.writeEntry(null, null, targetID, deleteStatus, migrateStatus,msg);
               }
                // Skipped rows do not change the sum, so this block also runs on skipped rows
                // while the sum sits at a multiple of 20, including 0. For example, after 40 of
                // 100 confirmed rows, progress is 40/100 = 0.4, and checkCancelled gives the user
                // a chance to stop partway through the list.
                if ((errorCount + deletedCount) % 20 == 0) {
                    progress.setValue(((double) (errorCount + deletedCount)) / confirmedDeletionCount);
                    log(String.format("Deleting Records in \'%s\'. %d of %d processed",targetEndpoint.getName(), 
                        (errorCount + deletedCount), confirmedDeletionCount));
                    checkCancelled();
                }
            }
            // The summary is written only when at least one row was deleted, so a run that only
            // skips or fails leaves no summary entry.
            if (reporter != null  && (deletedCount > 0)) {
              reporter.writeSummary(definition.getIdentifier(),
                      sourceEndpoint.getName(), targetEndpoint.getName(),
                    "DELETIONS", this.createResult());
            }
        } catch (Exception ex) { 
           // Captures an ABORT from the retry loop, a cancellation raised inside the loop, or a
           // reporter failure, so the partial counts can be logged before the exception is
           // handled.
           fatalException = ex;
        }

        if (fatalException != null) {
            // Outstanding is the confirmed count minus errors and deletions; for example, 100
            // confirmed, 30 deleted and 2 errors gives 68.
            logInfo(String.format("[%s] Deletion of Entries on \'%s\' Terminated Early. Deleted:%d, Skipped: %d, Errors %s ,Outstanding %s",
                    definition.getIdentifier(),targetEndpoint, deletedCount, 
                    skippedCount, errorCount, confirmedDeletionCount - errorCount - deletedCount));
            // A MappingTerminatedException is absorbed and the method returns true, while any
            // other fatal exception is rethrown to the caller.
            if (fatalException instanceof MappingTerminatedException) {
                // Report error for this mapping and continue processing other mappings
            } else {
                throw fatalException; // Rethrow fatal exception
            }
        } else {
            if (errorCount > 0) {
               logInfo(String.format(
                   "Errors occurred during deletion of records on %s. See log file for details.",targetEndpoint));
            }
            progress.setValue(1f);
            log(String.format("[%s] Deletion of records on \'%s\' Complete. Deleted:%d, Skipped: %d, Errors %s ",
                    definition.getIdentifier(),targetEndpoint.toString(),
                    deletedCount,skippedCount,errorCount));         
        }

        return true;
    }
    
   
    @Override
    protected MigrationException createException(MigrationException.ErrorLevel eType, 
            String msg, String id, Throwable source ) {
        // Adds the step name and the text of both endpoints to every exception this step builds.
        return buildException(eType, getStepName(), msg, sourceEndpoint.toString(), targetEndpoint.toString(), id, source);
    }                                                       

    @Override
    public String getStepName() {
        return "Delete Records";
    }

    @Override
    protected void cleanup() {
        deleteList.clear(); // cleanup reference to confirmed deletions
        deletedCount = 0;
        errorCount = 0;
        skippedCount = 0;
    }
    
    @Override
    public void reset() throws Exception {
        super.reset();
        initAudit();
    }
    
    /**
     * Counts the rows that are selected at the moment of the call; execute uses the result as the
     * denominator for progress and for the outstanding count.
     */
    public int countConfirmed() {
        int deletionCount = 0;
        for (DataRow row : deleteList) {
            if (row.selectedProperty().getValue()) {
                deletionCount++;
            }
        }
        return deletionCount;    
    }
    
    @Override
    public double getWeight() {
        return 1;
    }
    
    @Override
    public String toString() {
        return String.format("%s step [%s->%s]",getStepName(),sourceEndpoint.toString(),targetEndpoint.toString());
    }
   
    public int getDeletedCount() {
      return deletedCount;
    }
   
    public int getCandidateCount(){
        // Returns 0 when no list has been set.
        return deleteList == null ? 0 : deleteList.size();
    }
   
   public Execution.ExecutionCounts createResult(){
       // The counts object is built through the context's inner ExecutionCounts class and is
       // passed to the summary writer in execute.
       Execution.ExecutionCounts counts = context.new ExecutionCounts();
       counts.addSkips(deletedCount);
       return counts;
   }

    /**
     * Helper method - gather sub step information and add to a string 
     * @return status string
     */
    public String buildSummary() {
        // Returns an empty string when all three counters are zero; for example, 5 deleted and 2
        // skipped gives " - DELETIONS [ deleted: 5 skipped: 2]".
        StringBuilder sb = new StringBuilder();
         if ((deletedCount > 0) || (errorCount > 0) || (skippedCount > 0) ) {
              sb.append(" - DELETIONS [");
            if (deletedCount > 0) {
                sb.append(" deleted: ").append(Integer.toString(deletedCount));
            }
            if (errorCount > 0) {
                sb.append(" errors: ").append(Integer.toString(errorCount));
            }
            if (skippedCount > 0) {
                sb.append(" skipped: ").append(Integer.toString(skippedCount));
            }
            sb.append("]");
         }
        return sb.toString();
    }
}
