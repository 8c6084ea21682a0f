/*
 * Holds the shared state and bookkeeping for attachment migration steps. A static factory picks a
 * concrete subclass from the source and target connections' server types. initialize binds the
 * source and target record sets and clears the per-run queues. Subclasses fill migrationQueue and
 * unmigratedQueue as batches run, and flushMigrated and reportUnmigrated drain those queues into
 * running counters that describeResults and the getters expose. cleanup drops the collections
 * after a run, and reset zeroes only the migrated, error and warning counters that initialize
 * leaves alone.
 */
package app.deletion;

import app.attachment.AttachmentRef;
import app.attachments.migrate.AbstractAttachmentMigration;
import app.attachments.migrate.AttachmentMigration;
import app.attachments.migrate.AttachmentMigration2;
import app.attachments.migrate.AttachmentRecordMigration;
import app.attachments.migrate.ScriptedAttachmentMigration;
import diagnostics.Logger;
import mapping.DataMappingDefinition;
import mapping.ProjectModel;
import migration.DocumentStoreStreams;
import migration.MigrationServer;
import migration.ServiceNowMigrator;
import records.Record;
import records.RecordSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

public abstract class MigrationStep extends EntryStep {

    protected RecordSet sourceData;
    protected RecordSet targetData;
    /**
     * Stays 0 until a subclass calls resetBatchSize.
     */
    protected int batchSize;  // number of attachments to process per batch
    protected int migratedCount = 0;
    protected int errorCount = 0;
    protected int warningCount = 0;
    protected int addedCount = 0;
    protected int unmigratedCount = 0;
    protected int skippedCount = 0;
    protected String label = null;
    /**
     * Cleared only by cleanup in this class.
     */
    protected final LinkedList<AttachmentRef> processedItems = new LinkedList<>();
    /**
     * Subclasses fill this with attachments that reached the target, and flushMigrated drains it
     * into the counters and targetNames.
     */
    protected final Queue<AttachmentRef> migrationQueue = new LinkedList<>();
    /**
     * Subclasses fill this with attachments that failed, and reportUnmigrated drains it into
     * warnings and counters.
     */
    protected final Queue<AttachmentRef> unmigratedQueue = new LinkedList<>();
    protected List<String> targetNames = null;  // identifiers migrated to the target, null after cleanup


    public MigrationStep(DataMigrateStep parent, DataMappingDefinition definition) throws Exception {
        // Registers the step with the parent as the attachment-migration step type and gives it
        // its default label.
        super(parent, MigrationStep2.StepType.ATTACH_MIGRATE, definition);
        label = "Attachments";
    }


    // ========================================================================
    // Initial setup
    // ========================================================================

    public void initialize(RecordSet srcData, RecordSet tgtData) throws Exception {
        // Clears the queues and the added, unmigrated and skipped counters, but not migratedCount,
        // errorCount or warningCount (only reset() zeroes those), and not processedItems.
        sourceData = srcData;
        targetData = tgtData;
        migrationQueue.clear();
        unmigratedQueue.clear();
        addedCount = 0;
        unmigratedCount = 0;
        skippedCount = 0;
        // A fresh list on each call, presized to the target record count. cleanup sets it to null,
        // so initialize must run before flushMigrated.
        targetNames = new ArrayList<>(tgtData.size());
    }

    /*
     * Factory method to select the appropriate migration, based on server types and settings
     */
    public static MigrationStep create(DataMigrateStep parent, DataMappingDefinition definition) throws Exception {
        // Fast exit (save checking server types)
        if (!parent.getParentStep().getSourceConnection().hasAttachments(definition.findSourceForm()) ||
                !parent.getParentStep().getTargetConnection().acceptsAttachments(definition.findTargetForm())) {
            // No attachment step is needed when the source form has no attachments or the target
            // form refuses them, so callers must handle a null result.
            return null;
        }

        // Our migration depends on source/target types
        switch (parent.getParentStep().getSourceConnection().getServerType()) {
            // Source type 0 falls out to the second switch, which chooses on the target type
            // alone: with target type 1 the result is AttachmentMigration, otherwise null.
            case 0:
                break;
            case 1:
                switch (parent.getParentStep().getTargetConnection().getServerType()) {
                    case 1:
                        // The project setting picks the record-based migration over the scripted
                        // one when both servers are type 1.
                        if (definition.getProject().getState().isUseS2SAttachmentMigration()) {
                            return new AttachmentRecordMigration(parent, definition);
                        }
                        return new ScriptedAttachmentMigration(parent, definition);
                    default:
                        break;
                }
                break;
            case 3:
                // Needs both a DocumentStoreStreams source and a target of type 1; any other
                // source of type 3 gets null.
                if (parent.getParentStep().getSourceConnection() instanceof DocumentStoreStreams && parent.getParentStep().getTargetConnection().getServerType() == 1) {  // streaming migrator
                    return new AttachmentMigration2(parent, definition);
                }
                return null;
            default:
                return null;
        }
        // Reached only from source type 0, or from source type 1 with a target other than 1, in
        // which case this switch also ends in null.
        switch (parent.getParentStep().getTargetConnection().getServerType()) {
            case 1:
                return new AttachmentMigration(parent, definition);
            default:
                break;
        }
        return null;
    }

    /*
     * Service method to initialize this migration instance
     */

    public static void prepare(MigrationStep step, RecordSet srcData, RecordSet tgtData) throws Exception {
        // Static entry point that delegates straight to initialize.
        step.initialize(srcData, tgtData);
    }

    // ========================================================================
    // Export of attachments in batches
    // ========================================================================

    // Initial batch size
    protected void resetBatchSize() {
        // Restores the starting batch size, undoing any change a subclass made while batching.
        batchSize = 20;
    }

    /**
     * Adds a warning to the target entry of each unmigrated attachment and logs it at ERROR level.
     * Attachments with no target record are counted but not logged. Example: 3 queued, 1 without a
     * record gives 2 warnings, errorCount and unmigratedCount each rise by 3, and the queue is
     * emptied.
     */
    protected void reportUnmigrated() {
        for (AttachmentRef attachment : unmigratedQueue) {

            // Note the failure on the entry of the image or attachment
            Record record = targetData.getEntry(attachment.entryId);
            if (record != null) {
                String msg = String.format("%s %s was not migrated [%s]",
                        attachment.image ? "Image" : "Attachment",
                        attachment.fileName,
                        attachment.getSysId());
                record.addWarning(msg);
                getLogger().log(Logger.LogLevel.ERROR, "Entry %s: %s", record.getEntryId(), msg);
            }
        }
        // Notify execution we had error(s)
        errorCount += unmigratedQueue.size();
        unmigratedCount += unmigratedQueue.size();
        unmigratedQueue.clear();
    }

    /**
     * Counts each queued item as both migrated and added, records its sysId in targetNames, then
     * empties the queue so a later flush can't count it twice.
     */
    protected void flushMigrated() {
        // Note the count of migrated items
        migratedCount += migrationQueue.size();
        addedCount += migrationQueue.size();
        // Track target unique names
        for (AttachmentRef attachment : migrationQueue) {
            targetNames.add(attachment.sysId);
        }
        migrationQueue.clear();
    }

    // ========================================================================
    // STATIC METHODS
    // ========================================================================

    public static boolean anyNeedsMigration(MigrationServer targetServer, ProjectModel projectDef) throws Exception {
        // Returns true at the first mapping that needs migration, and false for a project with no
        // form mappings.
        for (DataMappingDefinition dmd : projectDef.getFormMappings()) {
            if (needsMigration(targetServer, dmd)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Any non-zero attachments option means yes. With option 0, only a type-1 target is checked
     * for mapped attachment fields, after a cast to ServiceNowMigrator.
     */
    public static boolean needsMigration(MigrationServer targetServer, DataMappingDefinition dmd) throws Exception {
        if (dmd.getAttachmentsOption() != 0) {
            // Attachments requested
            return true;
        } else if (targetServer.getServerType() == 1) {
            // See if we have attachments mapped to the target server
            if (AbstractAttachmentMigration.hasMappedField((ServiceNowMigrator) targetServer, dmd)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps each entry id to its record's key reference and skips records that have no entry id. If
     * an entry id repeats, the last record's key wins.
     */
    public static Map<String, String> mapTargetIds(RecordSet targetData) {
        Map<String, String> map = new HashMap<>(targetData.size());
        for (Record record : targetData.entryCollection()) {
            if (record.getEntryId() != null) {
                map.put(record.getEntryId(), record.getKeyRef());
            }
        }
        return map;
    }




    // ========================================================================
    // Command implementations
    // ========================================================================

    public String describeResults() {
        // Each non-zero count is appended with a leading space, which substring(1) then strips.
        // Example: migrated 5, errors 0, warnings 2 gives "Migrated: 5 Warnings: 2". When all
        // three are zero the result is "None processed".
        StringBuilder summary = new StringBuilder();
        if (migratedCount > 0) {
            summary.append(" Migrated: ").append(migratedCount);
        }
        if (errorCount > 0) {
            summary.append(" Errors: ").append(errorCount);
        }
        if (warningCount > 0) {
            summary.append(" Warnings: ").append(warningCount);
        }
        if (summary.length() > 0) {
            return summary.substring(1);
        }
        return "None processed";
    }

    // ========================================================================
    // Reporting of results
    // ========================================================================

    public int getMigratedCount() {
        return migratedCount;
    }

    public int getWarningCount() {
        return warningCount;
    }

    public int getErrorCount() {
        return errorCount;
    }

    public int getAddedCount() {
        return addedCount;
    }

    public int getSkippedCount() {
        return skippedCount;
    }

    public int getUnmigratedCount() {
        return unmigratedCount;
    }

    /**
     * After this, targetNames is null, so initialize must run again before the next flushMigrated.
     */
    @Override
    protected void cleanup() {
        // clear complex data structures from memory
        targetNames = null;
        migrationQueue.clear();
        unmigratedQueue.clear();
        processedItems.clear();
    }

    @Override
    public void reset() throws Exception {
        // Zeroes only the counters that initialize keeps. Added, unmigrated and skipped counts are
        // cleared by initialize instead.
        super.reset();
        migratedCount = 0;
        errorCount = 0;
        warningCount = 0;
    }
}
