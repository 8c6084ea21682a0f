package app.attachments.migrate;

import app.attachment.AttachmentItem;
import app.attachment.AttachmentRecordReader;
import app.attachment.AttachmentRef;
import app.attachment.BatchProcessor;
import app.attachment.LookupBase;
import app.deletion.DataMigrateStep;
import app.deletion.MigrationStep;
import app.form.FieldDef;
import app.form.Form;
import diagnostics.Logger;
import mapping.DataMappingDefinition;
import mapping.FieldMapping;
import mapping.SimpleMapping;
import migration.ServerConnectException;
import migration.ServiceNowMigrator;
import migration.error.MigrationException;
import records.Record;
import records.Result;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

/**
 * The migration of the attachments and images of a form mapping's entries to a ServiceNow target, run after each
 * chunk: the source attachments of the chunk's entries are read, compared with those the target records have
 * already, their content is loaded in batches, they are written to the target records, and target attachments
 * they replace are deleted. Every attachment migration writes to ServiceNow; the sub classes read the source.
 *
 * Stages (statusToText): 1 read source attachments, 2 check target attachments, 3 load content, 4 write to the
 * target, 5 delete replaced target attachments.
 */
public abstract class AbstractAttachmentMigration extends MigrationStep {

    private static final String[] STAGE_NAMES = {"", "Reading source attachments", "Checking target attachments",
            "Loading attachment data", "Writing attachments to the target", "Removing replaced target attachments"};

    /** the source attachments of the chunk's entries */
    protected LookupBase sourceReader = null;
    /** the attachments the target records have already */
    protected LookupBase targetReader = null;
    /** loads the content of the attachments to be written */
    protected BatchProcessor targetFileLoader = null;
    protected Object migrator = null;

    /** attachments to be written whose content is still to be loaded */
    protected final Queue<AttachmentItem> pendingCreates = new LinkedList<>();
    /** target attachments replaced by the source's */
    protected final Queue<AttachmentItem> pendingDeletes = new LinkedList<>();
    /** target record id to source entry id, of the updated records whose attachments are still to be checked */
    protected Map<String, String> sourceToTargetIds = new HashMap<>();
    /** target record id to the source attachments (by entry key) still to be checked against the target */
    protected final Map<String, Map<String, AttachmentItem>> sourcesByTable = new HashMap<>();

    protected final Form sourceTable;
    protected final Form targetTable;
    protected final ServiceNowMigrator targetServer2;
    /** true when image fields are mapped to the target's image fields */
    protected final boolean imagesEnabled;

    public AbstractAttachmentMigration(DataMigrateStep step, DataMappingDefinition definition) throws Exception {
        super(step, definition);
        sourceTable = definition.findSourceForm();
        targetTable = definition.findTargetForm();
        targetServer2 = (ServiceNowMigrator) targetConnection;
        imagesEnabled = hasMappedField(targetServer2, definition);
        resetBatchSize();
        targetReader = createTargetReader();
    }

    /**
     * @return true when a simple mapping of the form mapping writes one of the target's image fields
     */
    public static boolean hasMappedField(ServiceNowMigrator target, DataMappingDefinition definition) throws Exception {
        return !mapImageFields(target, definition).isEmpty();
    }

    /**
     * @return source field to target field, of the simple mappings that write the target's image fields
     */
    protected static Map<String, String> mapImageFields(ServiceNowMigrator target, DataMappingDefinition definition) throws Exception {
        Map<String, String> fieldMap = new HashMap<>();
        for (FieldMapping m : definition.getFieldMappings().getMappings()) {
            if (m.getType() == FieldMapping.MappingType.Simple && target.isFieldReference(definition.getTargetForm(), m.getTargetField())) {
                fieldMap.put(((SimpleMapping) m).getSourceField(), m.getTargetField());
            }
        }
        return fieldMap;
    }

    /**
     * Makes the source reader and the content loader; called again on reset.
     */
    protected void initReaders() throws Exception {
    }

    /**
     * Sets the loader of the content, which takes the pending attachments and hands them on to the step's queues.
     */
    protected void setFileLoader(BatchProcessor loader) {
        targetFileLoader = loader;
        targetFileLoader.setPendingCreates(pendingCreates);
        targetFileLoader.setProcessedItems((Queue) processedItems);
        targetFileLoader.setUnmigratedQueue(unmigratedQueue);
    }

    private LookupBase createTargetReader() throws Exception {
        Map<String, String> targetImages = new HashMap<>();
        if (imagesEnabled) {
            for (String field : mapImageFields(targetServer2, definition).values()) {
                targetImages.put(field, field);
            }
        }
        return new AttachmentRecordReader(targetServer2, targetTable.getName(), targetImages, true, true);
    }

    // ========================================================================
    // The stages
    // ========================================================================

    /**
     * Marks the stage the migration is in.
     */
    protected void statusToText(int stage) {
        if (getLogger().isDetailEnabled()) {
            getLogger().log(Logger.LogLevel.DETAIL, "%s: %s", getMappingName(), STAGE_NAMES[stage]);
        }
    }

    /**
     * Reads the next source attachments and sorts them: those of created target records are to be written, those
     * of updated ones are first checked against the target.
     */
    protected void loadSourceAttachments(int batchSize) throws Exception {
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

    /**
     * Compares the source attachments of the updated target records with the attachments those records have: an
     * attachment already there (same key, same size) is skipped, a different one replaces the target's, a new one
     * is added. A second target attachment under the same key is a duplicate and is removed.
     */
    protected void checkTargetAttachments() throws Exception {
        if (sourcesByTable.isEmpty()) {
            sourceToTargetIds.clear();
            return;
        }
        List<Record> targets = new ArrayList<>(sourcesByTable.size());
        for (String targetId : sourcesByTable.keySet()) {
            Record target = new Record(Collections.emptyList());
            target.setEntryId(targetId);
            targets.add(target);
        }

        int retryCount = 0;
        Set<String> matched = new HashSet<>();
        targetReader.setEntries(targets);
        while (true) {
            AttachmentItem existing;
            try {
                existing = targetReader.nextAttachment();
            } catch (ServerConnectException connectError) {
                if (chooseRetryAction("Connection error while checking target attachments", connectError, retryCount) == ErrorAction.ABORT) {
                    throw createException(MigrationException.ErrorLevel.FATAL, String.format("User Aborted: Failed to check target attachments after %d attempts%n%s", retryCount, connectError.getMessage()), null, connectError);
                }
                retryCount++;
                continue;
            } catch (Exception ex) {
                throw createException(MigrationException.ErrorLevel.MAPPING_LEVEL, String.format("Failure while checking target attachments%n%s", ex.getMessage()), null, ex);
            }
            if (existing == null) {
                break;
            }
            Map<String, AttachmentItem> sources = sourcesByTable.get(existing.sourceId);
            if (sources == null) {
                continue;
            }
            String matchKey = existing.sourceId + "\n" + existing.entryKey;
            AttachmentItem source = sources.get(existing.entryKey);
            if (source != null && source.sizeBytes == existing.sizeBytes && !matched.contains(matchKey)) {
                // already migrated
                matched.add(matchKey);
                sources.remove(existing.entryKey);
                skippedCount++;
            } else if (source != null || matched.contains(matchKey)) {
                // replaced by the source's attachment, or a duplicate of one already there
                pendingDeletes.add(existing);
            }
        }

        for (Map<String, AttachmentItem> sources : sourcesByTable.values()) {
            pendingCreates.addAll(sources.values());
        }
        sourcesByTable.clear();
        sourceToTargetIds.clear();
    }

    /**
     * Loads the content of the next batch of attachments to be written.
     */
    protected void retrieveTargetFiles() throws Exception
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

    /**
     * Writes the loaded attachments to their target records: the written ones go to the migration queue, the
     * failed ones (error set) to the unmigrated queue.
     */
    protected void migrateToTarget() throws Exception {
        int retryCount = 0;
        while (!processedItems.isEmpty()) {
            AttachmentItem attachment = (AttachmentItem) processedItems.peek();
            attachment.sysId = attachment.targetId;
            try {
                writeAttachment(attachment);
                migrationQueue.add(attachment);
            } catch (ServerConnectException connectError) {
                if (chooseRetryAction("Connection error while writing attachments to the target", connectError, retryCount) == ErrorAction.ABORT) {
                    throw createException(MigrationException.ErrorLevel.FATAL, String.format("User Aborted: Failed to write attachments after %d attempts%n%s", retryCount, connectError.getMessage()), attachment.targetId, connectError);
                }
                retryCount++;
                continue;
            } catch (Exception ex) {
                attachment.setError(ex.getMessage());
                unmigratedQueue.add(attachment);
            }
            processedItems.poll();
            attachment.release();
            if (retryCount > 0) {
                waitBeforeRetry();
                retryCount = 0;
            }
        }
    }

    /**
     * Writes one attachment to its target record; an image goes to the image table under its target field, whose
     * value becomes the new attachment's sys_id.
     */
    private void writeAttachment(AttachmentItem attachment) throws Exception {
        String table = targetTable.getName();
        if (attachment.image) {
            String attachmentId = AttachmentRecordReader.writeAttachment(targetServer2, AttachmentRecordReader.IMAGE_TABLE_PREFIX + table,
                    attachment.targetId, attachment.entryKey, attachment.contentType, attachment.getContent());
            List<FieldDef> fields = targetServer2.getFieldsFor(table, new String[]{attachment.entryKey});
            Record entry = new Record(Arrays.asList(attachment.entryKey));
            entry.setEntryId(attachment.targetId);
            entry.putValue(attachment.entryKey, attachmentId, ServiceNowMigrator.TYPE_ATTACHMENT);
            targetServer2.saveEntry(table, entry, fields);
        } else {
            AttachmentRecordReader.writeAttachment(targetServer2, table, attachment.targetId, attachment.fileName,
                    attachment.contentType, attachment.getContent());
        }
    }

    /**
     * Deletes the target attachments replaced by the source's.
     */
    protected void deleteDuplicateTargets() throws Exception {
        int retryCount = 0;
        while (!pendingDeletes.isEmpty()) {
            AttachmentItem attachment = pendingDeletes.peek();
            try {
                AttachmentRecordReader.deleteAttachment(targetServer2, attachment.contentKey);
            } catch (ServerConnectException connectError) {
                if (chooseRetryAction("Connection error while removing replaced target attachments", connectError, retryCount) == ErrorAction.ABORT) {
                    throw createException(MigrationException.ErrorLevel.FATAL, String.format("User Aborted: Failed to remove replaced attachments after %d attempts%n%s", retryCount, connectError.getMessage()), attachment.sourceId, connectError);
                }
                retryCount++;
                continue;
            } catch (Exception ex) {
                warningCount++;
                getLogger().log(Logger.LogLevel.WARNING, "Entry %s: replaced attachment %s was not removed [%s]", attachment.sourceId, attachment.fileName, ex.getMessage());
            }
            pendingDeletes.poll();
        }
    }

    /**
     * Notes on their entries why the unmigrated attachments were not migrated, then reports them.
     */
    @Override
    protected void reportUnmigrated() {
        for (AttachmentRef attachment : unmigratedQueue) {
            if (attachment.sysId == null && attachment instanceof AttachmentItem) {
                attachment.sysId = ((AttachmentItem) attachment).targetId;
            }
            Record record = targetData.getEntry(attachment.entryId);
            if (record != null && attachment.getError() != null) {
                record.addWarning(String.format("%s: %s", attachment.fileName, attachment.getError()));
            }
        }
        super.reportUnmigrated();
    }

    protected void reportComplete() {
        String msg = String.format("Attachments of %s: %d migrated, %d already present, %d not migrated",
                getMappingName(), addedCount, skippedCount, unmigratedCount);
        getLogger().log(Logger.LogLevel.INFO, "%s", msg);
        updateProgress(migratedCount + errorCount, msg);
    }

    /**
     * Pauses after a connection error before carrying on.
     */
    protected void waitBeforeRetry() throws InterruptedException {
        Thread.sleep(1000);
        checkCancelled();
    }

    protected String getMappingName() {
        return String.format("%s [%s]", label, definition.getIdentifier());
    }

    protected MigrationException createExceptionWithTables(MigrationException.ErrorLevel eType, String step, String msg, String sourceForm, String targetForm, String id, Throwable source) {
        return buildException(eType, step, msg, sourceForm, targetForm, id, source);
    }

    protected ErrorAction chooseRetryAction(String heading, ServerConnectException ex, int retryCount) throws InterruptedException {
        return handleConnectionError(heading, ex, retryCount);
    }

    @Override
    public boolean execute() throws Exception {
        updateProgress(0, String.format("Migrating %s. This can take some time.", getMappingName()));
        return migrateAttachments(1000);
    }

    /**
     * The migration loop of one chunk: read, check, load, write and delete until every attachment of the chunk's
     * entries has been dealt with.
     */
    protected boolean migrateAttachments(int readCount) throws Exception {
        // prepare the reader
        sourceReader.setEntries(sourceData.entryCollection());
        sourceToTargetIds = new HashMap<>(50);

        do {
            try {
                statusToText(1);
                loadSourceAttachments(readCount);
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
        return (double) batchSize;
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
        sourcesByTable.clear();
        pendingCreates.clear();
        pendingDeletes.clear();
        sourceToTargetIds.clear();
    }

    @Override
    public void reset() throws Exception {
        super.reset();
        targetReader = createTargetReader();
        initReaders();
    }
}
