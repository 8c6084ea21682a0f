package app.attachments.migrate;

import diagnostics.Logger;
import records.Record;
import records.RecordSet;
import migration.ServerConnectException;
import migration.ServiceNowMigrator;
import migration.WebServiceInstaller;
import app.attachment.AttachmentFileBuilder;
import app.attachment.AttachmentItem;
import app.attachment.ScriptedAttachmentReader;

import app.deletion.DataMigrateStep;
import migration.error.MigrationException;

import mapping.DataMappingDefinition;
import mapping.FieldMapping;
import mapping.SimpleMapping;

import java.util.HashMap;
import java.util.Map;
import java.util.Queue;

public class ScriptedAttachmentMigration extends AbstractAttachmentMigration {

    private final ServiceNowMigrator connection;
    private final Map<String, String> fieldMapping;

    private String applicationScope = null;
 
    public ScriptedAttachmentMigration(DataMigrateStep step, DataMappingDefinition definition) throws Exception {
        super(step, definition);

        connection = (ServiceNowMigrator)step.getParentStep().getSourceConnection();
        fieldMapping = buildFieldMap(definition);
        configureMigrator();
        initTargetWriter();
    }

    private void configureMigrator() throws Exception {
        if(imagesEnabled) {
            sourceReader = new ScriptedAttachmentReader(connection, sourceTable.getName(), fieldMapping, definition.getAttachmentsOption() != 0, false);
        } else {
            sourceReader = new ScriptedAttachmentReader(connection, sourceTable.getName(), false);
        }
    }

    private void initTargetWriter() throws Exception {
        targetFileLoader = new AttachmentFileBuilder(connection, migrationOptions.getMaxAttachSizeMb());
        targetFileLoader.setPendingCreates(pendingCreates);
        targetFileLoader.setProcessedItems((Queue) processedItems);
        targetFileLoader.setUnmigratedQueue(unmigratedQueue);
    }

    @Override
    public void initialize(RecordSet srcData, RecordSet tgtData) throws Exception {
        super.initialize(srcData, tgtData);
    }

    @Override
    public double getItemWeight() {
        return (double)batchSize;
    }

    @Override
    public boolean execute() throws Exception {
        updateProgress(0, String.format("Migrating %s. This can take some time.", getMappingName()));
        // create the script
        if(applicationScope == null) {
            applicationScope = createWebService();
        }
        // prepare the reader
        sourceReader.setEntries(sourceData.entryCollection());
        sourceToTargetIds = new HashMap<>(50);

        do {
            try {
                statusToText(1);
                loadSourceAttachments();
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
        this.targetFileLoader = null;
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
        configureMigrator();
        initTargetWriter();
    }

    private String createWebService() throws Exception {
        int retryCount = 0;

        // get the scoped application being used
        if(connection.needsLookup(targetServer2)) {
            connection.lookup(targetServer2);
        }
        String currentApplicationScope = connection.getUserName2();

        while(true) {
            try {
                String webServiceSysID = WebServiceInstaller.ensureGetAttachmentWebService(connection, currentApplicationScope, true);

                if (retryCount > 0) {
                    waitBeforeRetry();
                }
                return webServiceSysID;
            } catch (ServerConnectException connectError) {
                switch (chooseRetryAction(String.format("Connection Error while creating scripted web service."), connectError, retryCount)) {
                    case RETRY:
                        retryCount++;
                        logWarning(String.format("Error while creating scripted web service. Retrying...%n[%s]", sourceTable.toString(), targetTable.toString(), connectError.getMessage()));
                        break;
                    case ABORT:
                        throw createException(MigrationException.ErrorLevel.FATAL, String.format("User Aborted: Failed to create scripted web service after %d attempts%n%s", retryCount, connectError.getMessage()), null, connectError);
                }
            }
        }
    }

    private void loadSourceAttachments() throws Exception {
        AttachmentItem currentAttachment = null;
        Record targetEntry;

        int retrieveCount = 0;

        for (int i = 0; i < 1000; i++) {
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
            logWarning(String.format("Connection error while retrieving attachment data. Retrying...%n[%s]", sourceTable.toString(), targetTable.toString(), connectError.getMessage()));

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

    @Override
    public void updateProgress(int entriesCompleted, String msg) {
        progress.setValue(progressFraction(entriesCompleted));
        parentStep.log(msg);
    }

    private double progressFraction(int entriesCompleted) {
        return sourceReader.getTotalCount() == 0 ? 1d : Double.min(1d , (double)entriesCompleted / Double.max(1d, sourceReader.getTotalCount()));
    }

    // encapsulates the fields being migrated
    private Map<String, String> buildFieldMap(DataMappingDefinition dmd) throws Exception {
        Map<String, String> fieldMap = new HashMap<>();
        for(FieldMapping m : dmd.getFieldMappings().getMappings()) {
            if(m.getType() == FieldMapping.MappingType.Simple) {
                // check we support the field
                if(connection.isFieldReference(dmd.getSourceForm(), ((SimpleMapping)m).getSourceField()) &&
                        targetServer2.isFieldReference(dmd.getTargetForm(), m.getTargetField())) {
                    fieldMap.put(((SimpleMapping)m).getSourceField(), m.getTargetField());
                }
            }
        }
        return fieldMap;
    }
}
