package app.attachments.migrate;

import migration.ServerConnectException;
import migration.DocumentStoreStreams;
import app.attachment.AttachmentDataBuilder;
import app.attachment.AttachmentItem;
import app.attachment.AttachmentLookup;

import app.deletion.DataMigrateStep;
import migration.error.MigrationException;

import mapping.DataMappingDefinition;

import diagnostics.Logger;
import records.Record;
import records.RecordSet;
import records.Result;

import java.util.HashMap;
import java.util.Map;
import java.util.Queue;

public class AttachmentMigration2 extends AbstractAttachmentMigration {

    private final DocumentStoreStreams connection;

    public AttachmentMigration2(DataMigrateStep step, DataMappingDefinition definition) throws Exception {
        super(step, definition);

        connection = (DocumentStoreStreams)step.getParentStep().getSourceConnection();
        sourceReader = new AttachmentLookup(connection, definition.getSourceForm());
        targetFileLoader = new AttachmentDataBuilder(connection, migrationOptions.getMaxAttachSizeMb());
        targetFileLoader.setPendingCreates(pendingCreates);
        targetFileLoader.setProcessedItems((Queue) processedItems);
        targetFileLoader.setUnmigratedQueue(unmigratedQueue);
    }

    @Override
    public void initialize(RecordSet srcData, RecordSet tgtData) throws Exception {
        super.initialize(srcData, tgtData);

        // setup for attachment migration
        ((AttachmentLookup)this.sourceReader).initialize(srcData, tgtData);
    }

    @Override
    public boolean execute() throws Exception {
        updateProgress(0, String.format("Attachment Migration. This can take some time."));

        // prepare the reader
        sourceReader.setEntries(sourceData.entryCollection());
        sourceToTargetIds = new HashMap<>(50);

        do {
            try {
                statusToText(1);
                loadSourceAttachments(connection.getMaxBatchSize());
                checkCancelled();

                // minimize target check work
                if(sourceToTargetIds.size() > 50 || sourceReader.isDone()) {
                    statusToText(2);
                    checkTargetAttachments();
                    checkCancelled();
                }

                // minimize request work
                if(processedItems.size() < 100 && (pendingCreates.size() >= 250 || (sourceReader.isDone() && pendingCreates.size() > 0))) {
                    statusToText(3);
                    retrieveTargetFiles();
                    checkCancelled();
                }

                try {
                    // minimize update work
                    if(processedItems.size() >= 100 || (sourceReader.isDone() && processedItems.size() > 0)) {
                        statusToText(4);
                        migrateToTarget();
                        checkCancelled();
                    }

                    statusToText(5);
                    deleteDuplicateTargets();
                } finally {
                    reportUnmigrated();
                    flushMigrated();
                }

                updateProgress(migratedCount + errorCount, String.format("Migrating Attachments %d of (est) %d completed. %d error%s", migratedCount + errorCount, sourceReader.getTotalCount(), errorCount, errorCount == 1 ? "" : "s" ));
                getLogger().log(Logger.LogLevel.DETAIL, "Attachment Processing Queue Counts:- SRC: %d TGTCHK: %d GETDATA: %d MIG: %d DEL: %d", sourceReader.getQueuedCount(), targetReader.getQueuedCount(), pendingCreates.size(), processedItems.size(), pendingDeletes.size());
            } catch (Exception ex) {
                //update warnings for unprocessed
                for(Record r : targetData.entryCollection()) {
                    if(!targetNames.contains(r.getEntryId())) {
                        r.addWarning("Attachment migration was cancelled before completion. Attachments may not have been migrated.");
                    }
                }
                throw ex;
            }
        } while (!sourceReader.isDone() || sourcesByTable.size() > 0 || pendingCreates.size() > 0 || processedItems.size() > 0);

        reportComplete();
        return true;
    }

    @Override
    public double getItemWeight() {
        return (double)batchSize;
    }

    @Override
    protected MigrationException createException(MigrationException.ErrorLevel eType, String msg, String id, Throwable source) {
        return createExceptionWithTables(eType, getStepName(), msg, sourceTable.toString(), targetTable.toString(), id, source);
    }

    @Override
    public String getStepName() {
        return "Attachment Migration";
    }

    @Override
    protected void cleanup() {
        super.cleanup();
        this.targetData = null;
        this.sourceData = null;
        this.sourceReader = null;
        this.targetReader = null;
        this.migrator = null;

        this.sourcesByTable.clear();
        this.pendingCreates.clear();
        this.pendingDeletes.clear();
        this.processedItems.clear();
        this.migrationQueue.clear();
        this.unmigratedQueue.clear();
    }

    @Override
    public void reset() throws Exception {
        super.reset();
        sourceReader = new AttachmentLookup(connection, definition.getSourceForm());
    }

    private void loadSourceAttachments(int batchSize) throws Exception {
        AttachmentItem currentAttachment = null;
        Record targetEntry;

        int retrieveCount = 0;

        for (int i = 0; i < batchSize; i++) {
            try {
                currentAttachment = sourceReader.nextAttachment();
            } catch (ServerConnectException connectError) {
                int retryCount = 0;
                logWarning(String.format("Connection error while retrieving source attachment data. Retrying...%n[%s]", sourceTable.toString(), targetTable.toString(), connectError.getMessage()));

                while (true) {
                    try {
                        currentAttachment = sourceReader.nextAttachment();
                    } catch (ServerConnectException connectError2) {
                        switch (chooseRetryAction("Connection error while retrieving source attachment data", connectError2, retryCount)) {
                            case RETRY:
                                retryCount++;
                                logWarning(String.format("Error while retrieving source attachment data. Retrying...%n[%s]", sourceTable.toString(), targetTable.toString(), connectError2.getMessage()));
                                continue;
                            case ABORT:
                                throw createException(MigrationException.ErrorLevel.FATAL, String.format("User Aborted: Failed to retrieve attachment data after %d attempts%n%s", retryCount, connectError2.getMessage()), null, connectError2);
                            default:
                                continue;
                        }
                    }

                    if (retryCount > 0) {
                        waitBeforeRetry();
                    }
                    break;
                }
            } catch (Exception ex) {
                throw createException(MigrationException.ErrorLevel.MAPPING_LEVEL, String.format("Failure while retrieving attachment data%n%s", ex.getMessage()), null, ex);
            }

            if (currentAttachment == null) {
                break;
            }
            retrieveCount++;

            targetEntry = targetData.getEntry(currentAttachment.sourceId);

            switch (targetEntry.getResult().getAction()) {
                case UPDATED:
                    // attachment still need to be reviewed
                    currentAttachment.targetId = targetEntry.getEntryId();
                    sourceToTargetIds.put(currentAttachment.targetId, currentAttachment.sourceId);

                    if (!sourcesByTable.containsKey(currentAttachment.targetId)) {
                        Map<String, AttachmentItem> map = new HashMap<>();
                        map.put(currentAttachment.entryKey, currentAttachment);
                        sourcesByTable.put(currentAttachment.targetId, map);
                    } else {
                        sourcesByTable.get(currentAttachment.targetId).put(currentAttachment.entryKey, currentAttachment);
                    }
                    break;

                case CREATED:
                    // we know already that the target doesn't have an attachment, but needs one
                    // add to pending
                    currentAttachment.targetId = targetEntry.getEntryId();
                    pendingCreates.add(currentAttachment);
                    currentAttachment.release();
                    break;

                case INCOMPLETE:
                    // a duplicate with a known target is handled like an update
                    if(targetEntry.getResult().getStatus() == Result.Status.DUPLICATE && targetEntry.getEntryId() != null) {
                        currentAttachment.targetId = targetEntry.getEntryId();
                        sourceToTargetIds.put(currentAttachment.targetId, currentAttachment.sourceId);

                        if (!sourcesByTable.containsKey(currentAttachment.targetId)) {
                            Map<String, AttachmentItem> map = new HashMap<>();
                            map.put(currentAttachment.entryKey, currentAttachment);
                            sourcesByTable.put(currentAttachment.targetId, map);
                        } else {
                            sourcesByTable.get(currentAttachment.targetId).put(currentAttachment.entryKey, currentAttachment);
                        }
                    }
                    break;
            }
        }

        getLogger().log(Logger.LogLevel.DETAIL, "Source Attachment Info Loaded [%d]", retrieveCount);
    }

    private void retrieveTargetFiles() throws Exception
    {
        int retryCount = 0;
        int processedCount = 0;

        try {
            processedCount = this.targetFileLoader.processBatch();
        } catch (ServerConnectException connectError) {
            logWarning(String.format("Connection error while retrieving target attachment data. Retrying...%n[%s]", sourceTable.toString(), targetTable.toString(), connectError.getMessage()));

            while(true) {
                try {
                    processedCount = this.targetFileLoader.processBatch();
                } catch (ServerConnectException connectError2) {
                    switch (chooseRetryAction("Connection error while retrieving attachment file data", connectError2, retryCount)) {
                        case RETRY:
                            retryCount++;
                            logWarning(String.format("Connection error while retrieving attachment file data. Retrying...%n[%s]", sourceTable.toString(), targetTable.toString(), connectError2.getMessage()));
                            continue;
                        case ABORT:
                            throw createException(MigrationException.ErrorLevel.FATAL, String.format("User Aborted: Failed to retrieve attachment file data after %d attempts%n%s", retryCount, connectError2.getMessage()), null, connectError2);
                        default:
                            continue;
                    }
                }

                if (retryCount > 0) {
                    waitBeforeRetry();
                }
                break;
            }
        } catch (Exception ex) {
            throw createException(MigrationException.ErrorLevel.MAPPING_LEVEL, String.format("Failure while retrieving retrieve attachment file data%n%s", ex.getMessage()), null, ex);
        }

        getLogger().log(Logger.LogLevel.DETAIL, "Attachment Data Retrieve Complete [processed %d]", processedCount);
    }
}
