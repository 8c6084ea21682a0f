/*
 * Migrates a target record set in batches through a fixed phase sequence: START counts error and
 * skipped entries, UPDATE sends pending updates in batches wrapped by numbered pre- and
 * post-migration tasks, CREATE inserts pending entries in batches, FAIL_RETRY sends retryable
 * entries one at a time, then COMPLETE. start() must run before process(), and process() is called
 * repeatedly, doing one batch per call and returning true while work remains. A cursor into the
 * entry list marks where the next batch is collected, and advancePhase moves the phase on once the
 * cursor runs past the end. Update and insert batch sizes grow or shrink by ten after each batch,
 * depending on how long the server took.
 */
package app.migrate;

import diagnostics.Logger;

import migration.MigrationServer;
import migration.ServerConnectException;

import mapping.AppSettings;

import app.form.Form;

import records.Record;
import records.RecordSet;
import records.Result;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class BatchMigrationTask extends MigrationTask {
    private static final int MIN_BATCH_SIZE = 10;

    /**
     * Full entry list taken from the record set in start(); the batches below are collected from
     * it.
     */
    private List<Record> entries2;
    /**
     * Entries handled by the latest process() step, exposed through entryIterator().
     */
    private List<Record> currentBatch;

    private enum Phase { START, UPDATE, CREATE, FAIL_RETRY, COMPLETE }
    private Phase  phase = null;
    /**
     * Index into entries2 where the next batch collection begins; it is reset to 0 at each phase
     * change.
     */
    private int cursor;
    /**
     * Entries pulled out of update or insert batches because they are retryable; only reported in
     * getStatusMessage.
     */
    private int abortedCount;
    /**
     * Progress counter inside one UPDATE step, counting pre-tasks, the update itself and
     * post-tasks. It is kept when a connection error interrupts the step, so the next call resumes
     * after the parts already done.
     */
    private int stepIndex = 0;
    /**
     * One slot per pre-migration task, sized by the target server's getBatchSize() and handed to
     * every post-migration task.
     */
    private final Object [] preTaskResults;
    private Date batchStartTime;
    private int insertBatchSize;
    private int updateBatchSize;

    public BatchMigrationTask( MigrationServer tgtServer, Form tgtForm, List<String> tgtFieldList, int batchSize,
                               AppSettings settings, MigrationServer.MigrationMethod migMethod, AppSettings.CreateOption createOption,
                               AppSettings.UpdateOption updateOption, MigrationServer.OptionValue [] migrateOptionValues) throws Exception {

        super( tgtServer, tgtForm, tgtFieldList, batchSize, settings, migMethod, createOption, updateOption, migrateOptionValues);
        phase = Phase.START;
        preTaskResults = new Object[ tgtServer.getBatchSize()];
        // Start at a quarter of the configured batch size but never below ten, e.g. batchSize 100
        // gives 25 and batchSize 20 gives 10.
        insertBatchSize = Integer.max( MIN_BATCH_SIZE, batchSize / 4 );
        updateBatchSize = Integer.max( MIN_BATCH_SIZE, batchSize / 4 );
    }
    @Override
    public void abort() {
        super.abort();
        // Returns to the first phase and the initial batch sizes, so a later start() runs the
        // whole sequence again.
        phase = Phase.START;
        entries2 = null;
        currentBatch = null;
        stepIndex = 0;
        insertBatchSize = Integer.max( MIN_BATCH_SIZE, batchSize / 4 );
        updateBatchSize = Integer.max( MIN_BATCH_SIZE, batchSize / 4 );
    }

    @Override
    public void start(RecordSet tgtEntries) throws Exception {
        super.start(tgtEntries);
        this.entries2 = tgtEntries.entryList();
        phase = Phase.START;
    }

    @Override
    public boolean process() throws Exception {

        // Terminal states end processing at once; the first call moves a PENDING task to
        // IN_PROGRESS.
        switch(status){
            // process until status is no longer PENDING or IN_PROGRESS
            case CANCELLED:
            case FAILED:
            case COMPLETE:
                return false;
            case PENDING:
                this.status = Status.IN_PROGRESS;
                break;
            default:
                break;
        }

        int batchStartIndex;
        
        batchStartIndex = cursor;
        try {
            switch (phase) {
                case START:
                    // Gathers every error, skip and duplicate entry in one pass; moving the cursor
                    // to the end makes advancePhase switch straight to UPDATE.
                    currentBatch = collectErrorEntries();
                    cursor = entries2.size();

                    break;
                case UPDATE:
                    // A new update batch is collected only when no earlier step was left half
                    // done; after a connection error the same currentBatch is reused.
                    if ( stepIndex == 0 ){
                        currentBatch = collectUpdateBatch();
                        if( currentBatch.size() > 0 ){
                            targetServer.getLog().log( Logger.LogLevel.DETAIL, "Batch Update of %d Entries Started", currentBatch.size());
                        }
                    }
                    if( currentBatch.size() > 0 ){
                        // Run each pre-migration task not yet done and keep its result:
                        for( int i=0; i<targetServer.getBatchSize(); i++ ) {

                            // With getBatchSize() of 2, stepIndex 0 runs tasks 0 and 1, leaving
                            // stepIndex at 2; if stepIndex was already 2, both are skipped.
                            if( stepIndex <= i ) {
                                preTaskResults[ i ] = targetServer.prepareBatch(i, session.targetName, entries2, session.fields);

                                targetServer.getLog().log( Logger.LogLevel.DETAIL, "Pre-Migration Task %d Complete", i);

                                stepIndex ++;
                            }
                        }
                        // Update the batch:
                        if( stepIndex <= targetServer.getBatchSize() ){
                            // The batch is timed so the next update batch can be resized.
                            batchStartTime = new Date();
                            targetServer.updateBatch( currentBatch, session);
                            updateBatchSize = adjustBatchSize( batchStartTime, updateBatchSize);

                            // Retryable entries wait for FAIL_RETRY and incomplete entries are
                            // dropped, so tallyResults counts only the remaining ones.
                            abortedCount += removeRetryEntries(currentBatch);
                            removeCompletedEntries(currentBatch);
                            tallyResults(currentBatch);

                            stepIndex ++;
                        }

                        // Run each post-migration task not yet done with the pre-task results:
                        for( int i=0; i<targetServer.getMaxBatchRows(); i++ ){

                            // Continuing the example, the update leaves stepIndex at 3, so
                            // post-task 0 runs because 3 <= 2 + 1 + 0.
                            if( stepIndex <= targetServer.getBatchSize() + 1 + i ){

                                targetServer.executeBatch( i, preTaskResults, session.targetName, entries2, session.fields);

                                targetServer.getLog().log( Logger.LogLevel.DETAIL, "Post-Migration Task %d Complete", i);

                                stepIndex ++;
                            }
                        }
                    }
                    // Reached only when every step of the batch has run, so the next UPDATE call
                    // starts a fresh batch.
                    stepIndex = 0;
                    break;
                case CREATE:

                    currentBatch = collectInsertBatch();
                    if( currentBatch.size() > 0 ){
                        targetServer.getLog().log( Logger.LogLevel.DETAIL, "Batch Insert of %d Entries Started", currentBatch.size());
                        batchStartTime = new Date();
                        targetServer.insertBatch(currentBatch, session);
                        insertBatchSize = adjustBatchSize( batchStartTime, insertBatchSize );

                        // Unlike UPDATE, incomplete inserted entries stay in the batch and
                        // tallyResults counts them as errors or skips.
                        abortedCount += removeRetryEntries(currentBatch);
                        tallyResults(currentBatch);
                    }
                    break;
                case FAIL_RETRY:

                    currentBatch = collectRetryBatch();
                    if( currentBatch.size() > 0){
                        targetServer.getLog().log( Logger.LogLevel.DETAIL, "Second Attempt of Update/Insert of %d Aborted Entries Started", currentBatch.size() );
                        retryEntries( currentBatch );
                    }
                    break;
                default:
                    return false;
            }
        } catch( ServerConnectException connectError){
            // The task is not marked FAILED here, so the caller may call process() again and redo
            // this batch from the same cursor.
            cursor = batchStartIndex; // restore cursor at the beginning of the batch
            throw connectError;
        } catch( Exception ex ){
            targetServer.getLog().log( ex);
            // Any other failure is logged and ends the task; later process() calls return false.
            status = Status.FAILED;
            throw ex;
        }

        // A negative maxRecords means no limit; otherwise reaching it by updates plus creates ends
        // every remaining phase.
        if( maxRecords >= 0  && updatedCount + createdCount >= maxRecords ){
            phase = Phase.COMPLETE;
        } else {
            advancePhase();
        }
        if( phase == Phase.COMPLETE){
            status = Status.COMPLETE;
            return false;
        } else {
            return true;
        }
    }

    @Override
    public Iterator<Record>  entryIterator(){
        return currentBatch.iterator();
    }

    /**
     * Scans from the cursor and stops at updateBatchSize entries or when the batch would push
     * updates plus creates to maxRecords. For example, maxRecords 100 with 95 already done allows
     * at most 5 entries.
     */
    private List<Record> collectUpdateBatch(){
        List<Record> batch = new ArrayList<Record>(updateBatchSize);

        Record entry;
        for( int i = cursor; i < entries2.size() && ( maxRecords < 0 || ( updatedCount + createdCount + batch.size() ) < maxRecords ) && batch.size() < updateBatchSize; i++ ){
            entry = entries2.get( i);
            if( entry.isPendingUpdate() ){
                batch.add(entry);
            }
        }
        return batch;
    }

    /**
     * Scans the whole list rather than from the cursor, and counts each error, skip and duplicate
     * once as it adds it; entries with other statuses are left out.
     */
    private List<Record> collectErrorEntries() {
        List<Record> batch = new ArrayList<Record>();

        Record entry;
        for( int i = 0; i < entries2.size(); i++ ){
            entry = entries2.get( i);

            switch( entry.getStatus() ){
                case ERROR:
                    errorCount ++;
                    // Add entry to batch
                    batch.add( entry);
                    break;
                case SKIP:
                case DUPLICATE:
                    skippedCount ++;
                    // Add entry to batch - will be skipped
                    batch.add( entry);
                    break;
            }
        }
        return batch;
    }

    private List<Record> collectInsertBatch(){
        List<Record> batch = new ArrayList<Record>(insertBatchSize);

        Record entry;
        for( int i = cursor; i < entries2.size() && ( maxRecords < 0 || ( updatedCount + createdCount + batch.size() ) < maxRecords ) && batch.size() < insertBatchSize; i++ ){
            entry = entries2.get( i );
            if( entry.isPendingInsert() ){
                batch.add( entry);
            }
        }
        return batch;
    }

    /**
     * Retries go in batches of at most ten, or fewer if the configured batch size is smaller:
     * batchSize 50 gives 10, batchSize 4 gives 4.
     */
    private List<Record> collectRetryBatch(){
        List<Record> batch = new ArrayList<Record>(batchSize);

        Record entry;
        for( int i = cursor; i < entries2.size() && ( maxRecords < 0 || ( updatedCount + createdCount + batch.size() ) < maxRecords ) && batch.size() < Integer.min(batchSize, MIN_BATCH_SIZE); i++ ){
            entry = entries2.get( i );
            if( entry.isRetryable()){
                batch.add( entry);
            }
        }
        return batch;
    }

    /**
     * Each entry is migrated on its own, so one failure does not affect the entries before it,
     * which are already counted.
     */
    private void retryEntries( List<Record> retryList ) throws Exception {

        for( Record entry : retryList ){
            try {

                switch( targetServer.migrateEntry(migrationMethod, session.targetName, entry, session.fields)){

                    case CREATED:
                        createdCount++;
                        break;
                    case UPDATED:
                        updatedCount++;
                        break;
                }
            } catch( ServerConnectException connectError){
                // The failing entry is recorded but the status stays unchanged, so the task can go
                // on after the connection is back.
                lastFailedEntry = entry;
                throw connectError;

            } catch (Exception ex) {
                status = Status.FAILED;
                lastFailedEntry = entry;
                throw ex;
            }

            // Increment the count for the entry's result category:
            switch (entry.getStatus()) {
                case ERROR:
                    errorCount++;
                    break;
                case SKIP:
                case DUPLICATE:
                    skippedCount++;
                    break;
                case WARNING:
                    warningCount++;
                    break;
            }
        }
    }
    /*
     * Removes entries to be retried from batch entry list:
     * @return number of removed entries:
     */
    private int removeRetryEntries(List<Record> batchEntryList){
        // The iterator's remove is used so the list can shrink safely during the scan.
        Iterator <Record> i= batchEntryList.iterator();
        int removeCount = 0;
        while( i.hasNext() ){
            if( i.next().isRetryable() ){
                i.remove();
                removeCount++;
            }
        }
        return removeCount;
    }
    /*
     * Removes incomplete entries from batch entry list:
     * @return number of removed entries:
     */
    private int removeCompletedEntries(List<Record> batchEntryList){
        Iterator <Record> i= batchEntryList.iterator();
        int removeCount = 0;
        while( i.hasNext() ){
            // Drops entries that report themselves incomplete, so the UPDATE phase leaves them out
            // of the tallies.
            if( i.next().isIncomplete() ){
                i.remove();
                removeCount++;
            }
        }
        return removeCount;
    }

    @Override
    public String getStatusMessage(){

        // The aborted count appears only while update or insert batches are still running, before
        // FAIL_RETRY handles those entries.
        if( (phase == Phase.UPDATE || phase == Phase.CREATE)
                && status == Status.IN_PROGRESS && abortedCount > 0 ){
            return String.format("%s [%d aborted - will retry]", super.getStatusMessage(), abortedCount);
        }
        return super.getStatusMessage();
    }

    private void tallyResults( List<Record> entryList){

        Record entry;
        for( int i = 0; i < entryList.size(); i++ ){
            entry = entryList.get( i);
            // Created and updated entries are counted by action; incomplete ones are counted only
            // as errors or skips, and entries with other actions add nothing here.
            switch( entry.getResult().getAction() ) {
                case CREATED:
                    createdCount ++;
                    break;
                case UPDATED:
                    updatedCount ++;
                    break;
                case INCOMPLETE:
                    switch( entry.getStatus() ){
                        case ERROR:
                            errorCount ++;
                            break;
                        case SKIP:
                        case DUPLICATE:
                            skippedCount ++;
                            break;
                    }
                    break;
            }
            if( entry.getStatus() == Result.Status.WARNING ) {
                warningCount ++;
            }

        }
    }

    private void advancePhase(){

        /*
         * Seek next source record pending for the current phase...
         */
        switch(phase){
            case START:
                // The cursor moves only past entries that no longer qualify for the current phase,
                // so a phase lasts until no qualifying entry remains from the cursor on.
                while( cursor < entries2.size() && entries2.get( cursor).isValid() ){
                    cursor ++;
                }
                break;
            case UPDATE:
                while( cursor < entries2.size() && !entries2.get( cursor).isPendingUpdate()){
                    cursor ++;
                }
                break;
            case CREATE:
                while( cursor < entries2.size() && !entries2.get( cursor).isPendingInsert() ){
                    cursor ++;
                }
                break;
            case FAIL_RETRY:
                while( cursor < entries2.size() && !entries2.get( cursor).isRetryable() ){
                    cursor ++;
                }
                break;
        }

        // Past the end of the list the cursor goes back to 0 and the next phase starts, so each
        // later phase scans the list again from the beginning.
        if( cursor >= entries2.size() ) {
            cursor = 0; // reset cursor and advance phase
            switch (phase) {
                case START:
                    phase = Phase.UPDATE;
                    break;
                case UPDATE:
                    phase = Phase.CREATE;
                    break;
                case CREATE:
                    phase = Phase.FAIL_RETRY;
                    break;
                case FAIL_RETRY:
                    phase = Phase.COMPLETE;
                    break;
            }
        }

    }

    /**
     * Over 40 s shrinks by ten with a floor of ten, and under 20 s grows by ten up to batchSize.
     * For example, size 30 becomes 20 after 45 s and 40 after 5 s; with batchSize 5, a size of 10
     * becomes 5 after a fast batch.
     */
    int adjustBatchSize(Date batchStart, int currentBatchSize) {
        long miliSecondsElapsed;
        // dynamically adjust the batch size depending on time elapsed:
        miliSecondsElapsed = new Date().getTime() - batchStart.getTime();
        // first check if higher than 40 seconds...
        if( miliSecondsElapsed > 40000 ){
            return Integer.max( MIN_BATCH_SIZE, (currentBatchSize - MIN_BATCH_SIZE));
        }
        // now check if less than 20 seconds...
        if( miliSecondsElapsed < 20000 ){
            return Integer.min(batchSize, currentBatchSize + MIN_BATCH_SIZE);
        }
        else return currentBatchSize;
    }
}
