package app.migrate;

import app.form.Form;
import mapping.AppSettings;
import migration.MigrationServer;
import migration.ServerConnectException;
import records.Record;
import records.RecordSet;

import java.util.Iterator;
import java.util.List;

/**
 * Migrates the entries of the target record set in batches. Each call to
 * process() migrates at most batchSize valid entries, continuing from the
 * position reached by the previous call.
 */
public class MigrationBatchTask extends MigrationTask {
    /** Position within the entry list of the next entry to process */
    protected int processed = 0;
    /** Start position of the current batch within the entry list */
    protected int batchStart = 0;
    /** The complete list of entries to migrate */
    protected List<Record> entries;

    /**
     * Initialises the task
     *
     * @param tgtServer the server to migrate to
     * @param tgtForm the form to migrate to
     * @param tgtFieldList the list of target fields
     * @param batchSize the maximum number of entries migrated by each call to process()
     * @param settings the migration runtime settings
     * @param migMethod the method of migration
     * @param createOption the method used when a record is not matched
     * @param updateOption the method used when a record is matched
     * @param migrateOptionValues option values used for the migration
     * @throws Exception if the task cannot be initialised
     */
    public MigrationBatchTask(MigrationServer tgtServer, Form tgtForm, List<String> tgtFieldList, int batchSize,
            AppSettings settings, MigrationServer.MigrationMethod migMethod, AppSettings.CreateOption createOption,
            AppSettings.UpdateOption updateOption, MigrationServer.OptionValue[] migrateOptionValues) throws Exception {
        super(tgtServer, tgtForm, tgtFieldList, batchSize, settings, migMethod, createOption, updateOption, migrateOptionValues);
    }

    @Override
    public void start(RecordSet tgtEntries) throws Exception {
        super.start(tgtEntries);
        entries = tgtEntries.entryList();
        processed = 0;
    }

    /**
     * Releases the loaded entries and resets the batch positions.
     */
    @Override
    public void abort() {
        super.abort();
        entries = null;
        processed = 0;
        batchStart = 0;
    }

    /**
     * Migrates the next batch of entries and updates the result counters.
     *
     * @return true while the task is still in progress
     * @throws Exception if an entry cannot be migrated
     * @see MigrationTask#process() 
     */
    @Override
    public boolean process() throws Exception {
        switch (status) {
            case PENDING:
                status = Status.IN_PROGRESS;
                break;
            case CANCELLED:
            case FAILED:
            case COMPLETE:
                return false;

            default:
            // continue
        }

        int batchCount = 0;
        int i;
        batchStart = processed;
        for (i = processed; i < entries.size() && (maxRecords < 0 || i <= maxRecords); i++) {
            if (batchCount >= batchSize) {
                break;
            }

            Record entry = entries.get(i);
            try {

                if (entry.isValid()) {
                    switch (targetServer.migrateEntry(migrationMethod, session.createOption, entry, session.updateOption)) {
                        case CREATED:
                            createdCount++;
                            break;
                        case UPDATED:
                            updatedCount++;
                            break;
                    }

                    batchCount++;                    
                }

                processed++;
            } catch (ServerConnectException connectError) {
                lastFailedEntry = entry;
                throw connectError;
            } catch (Exception ex) {
                processed++;
                batchCount++;
                status = Status.FAILED;
                lastFailedEntry = entry;
                throw ex;
            }

            switch (entry.getStatus()) {
                case WARNING:
                    warningCount++;
                    break;

                case SKIP:
                case DUPLICATE:
                    skippedCount++;
                    break;

                case ERROR:
                    errorCount++;
                    break;
            }         
        }

        if (processed >= entries.size() || isLimitReached()) {
            status = Status.COMPLETE;
        }

        return status == Status.IN_PROGRESS;
    }

    @Override
    public Iterator<Record> entryIterator() {
        return entries.subList(batchStart, processed).iterator();
    }


}
