/*
 * Abstract base for migrating a set of records to a target server and form, where subclasses
 * supply process() and entryIterator(). The constructor resolves the migration method, option
 * flags and create/update option names from the settings, then builds the migration session from
 * them. start() must give the task its record set before any status, count or result query,
 * because those read the set's size or entries. The protected outcome counters are only reset and
 * read here, and the remaining, processed and limit figures are all derived from them.
 */
package app.migrate;

import migration.MigrationServer;
import migration.MigrationTarget2;

import mapping.AppSettings;

import app.form.Form;

import records.Record;
import records.RecordSet;
import records.Result;

import java.util.Iterator;
import java.util.List;

public abstract class MigrationTask {
    protected enum Status { PENDING, IN_PROGRESS, COMPLETE, FAILED, CANCELLED }
    protected Status status = Status.PENDING;
    /**
     * A negative value means no limit, since isLimitReached only applies the limit when maxRecords
     * is zero or more.
     */
    protected int maxRecords = -1;
    protected int batchSize;

    protected int errorCount = 0;
    protected int warningCount = 0;
    protected int skippedCount = 0;
    protected int updatedCount = 0;
    protected int createdCount = 0;

    protected final MigrationServer targetServer;
    protected final Form targetForm;
    protected final MigrationTarget2 session;

    protected RecordSet entries;
    protected final MigrationServer.MigrationMethod migrationMethod;
    protected final int migrationOptions;
    protected final String createOptionName;
    protected final String updateOptionName;
    protected Record lastFailedEntry = null;

    public abstract boolean process() throws Exception;
    public abstract Iterator<Record> entryIterator();

    public MigrationTask( MigrationServer tgtServer, Form tgtForm, List<String> tgtFieldList, int batchSize,
                          AppSettings settings, MigrationServer.MigrationMethod migMethod, AppSettings.CreateOption createOption,
                          AppSettings.UpdateOption updateOption, MigrationServer.OptionValue [] migOptValues) throws Exception {
        this.targetServer = tgtServer;
        this.targetForm = tgtForm;
        this.batchSize = batchSize;
        // DEFAULT defers to the method configured in the settings; any other value is used as
        // given.
        if( migMethod == MigrationServer.MigrationMethod.DEFAULT ){
            migrationMethod = settings.getMigrateMethod();
        } else {
            migrationMethod = migMethod;
        }
        migrationOptions = settings.getExecutableOptionFlags(migOptValues);
        createOptionName = settings.resolveCreateOption(createOption).name();
        updateOptionName = settings.resolveUpdateOption(updateOption).name();
        // The session is built last because it needs the resolved method, option flags and option
        // names from the lines above.
        session = targetServer.buildMigrationInfo( settings,
                migrationMethod,createOptionName, updateOptionName,
                migrationOptions, targetForm, tgtFieldList);
    }

    /**
     * Replaces the record set and resets every counter and the status to PENDING, but leaves
     * maxRecords and lastFailedEntry unchanged.
     */
    public void start(RecordSet tgtEntries) throws Exception {
        this.entries = tgtEntries;
        skippedCount = 0;
        errorCount = 0;
        updatedCount = 0;
        createdCount = 0;
        warningCount = 0;
        status = Status.PENDING;
    }

    public int getUpdatedCount() { return updatedCount; }
    public int getCreatedCount() { return createdCount; }
    public int getWarningCount() { return warningCount; }
    public int getSkippedCount() { return skippedCount; }
    public int getErrorCount() { return errorCount; }
    public void abort() {
        // Reuses start with a null set to drop the records and reset the counters and status, and
        // ignores any exception it throws.
        try { start( (RecordSet) null); } catch( Exception ex){}
    }
    public int getRemainingCount(){
        // Warnings are not subtracted. For example, 100 entries with 10 skipped, 30 updated, 20
        // created and 5 errors leave 35 remaining.
        return entries.size() - ( skippedCount + updatedCount + createdCount + errorCount );
    }
    public int getProcessedCount(){
        return skippedCount + updatedCount + createdCount + errorCount;
    }
    public boolean isLimitReached(){
        // With maxRecords 50 and 50 processed, this is true for 100 entries (50 remain) but false
        // for 50 entries (none remain).
        return maxRecords >= 0 && getProcessedCount() >= maxRecords && getRemainingCount() > 0;
    }
    public void cancel(){
        this.status = Status.CANCELLED;
    }

    public String getSummary(){
        return String.format("Created: %d, Updated: %d, Errors %d, Skipped: %d, Warnings: %s",
                createdCount,
                updatedCount,
                errorCount,
                skippedCount,
                warningCount);
    }
    public String getStatusMessage(){
        switch( status ){
            case PENDING:
                return String.format("Migration of %d records Pending", entries.size());
            case IN_PROGRESS:
                return String.format("%d of %d records processed", getProcessedCount(), entries.size());
            case COMPLETE:
                // A completed run that hit the limit reports size minus limit as unprocessed, for
                // example 100 − 50 = 50.
                if( isLimitReached() ){
                    return String.format("Migration Limit of %s Reached. %s Unprocessed [%s]",
                            maxRecords, entries.size() - maxRecords, getSummary());
                } else {
                    return String.format("Migration Complete [%s]", getSummary());
                }
            case FAILED:
                return String.format("Failed after %d of %d records [%s]",
                        getProcessedCount(), entries.size(), getSummary());
            case CANCELLED:
                return String.format("Cancelled after %d of %d records [%s]",
                        getProcessedCount(), entries.size(),getSummary());
        }
        return "Undefined";
    }

    public boolean isFinished(){
        return status == Status.COMPLETE || status == Status.FAILED || status == Status.CANCELLED;
    }
    public boolean isComplete(){
        return status == Status.COMPLETE;
    }
    public boolean isFailed(){
        return status == Status.FAILED;
    }
    /**
     * Gives the same answer as isComplete.
     */
    public boolean isSucceeded(){
        return status == Status.COMPLETE;
    }

    public Result  getResult( String sourceID){
        // Looks up the entry by its source ID in the set passed to start and returns that entry's
        // result.
        return entries.getEntry( sourceID).getResult();
    }
    public void setMaxRecords( int max) { this.maxRecords = max; }
    public Record getLastFailedEntry(){ return lastFailedEntry; }
}
