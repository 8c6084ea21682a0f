/*
 * Migrates attachments from a document-store source: the constructor casts the parent step's
 * source connection, then builds an AttachmentLookup reader for the source form and an
 * AttachmentDataBuilder loader limited by the maximum attachment size. Once initialize has handed
 * both record sets to the lookup, execute runs the shared migrateAttachments loop.
 */
package app.attachments.migrate;

import migration.DocumentStoreStreams;
import app.attachment.AttachmentDataBuilder;
import app.attachment.AttachmentLookup;

import app.deletion.DataMigrateStep;

import mapping.DataMappingDefinition;

import records.RecordSet;

public class AttachmentMigration2 extends AbstractAttachmentMigration {

    private final DocumentStoreStreams connection;

    public AttachmentMigration2(DataMigrateStep step, DataMappingDefinition definition) throws Exception {
        super(step, definition);

        // The parent step's source connection must be a DocumentStoreStreams, or this cast throws
        // ClassCastException.
        connection = (DocumentStoreStreams)step.getParentStep().getSourceConnection();
        sourceReader = new AttachmentLookup(connection, definition.getSourceForm());
        setFileLoader(new AttachmentDataBuilder(connection, migrationOptions.getMaxAttachSizeMb()));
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

        // The batch size comes from the connection's own limit rather than a fixed number.
        return migrateAttachments(connection.getMaxBatchSize());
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
        // Cleanup nulls sourceReader, so reset must rebuild the lookup; the file loader is kept
        // because cleanup here leaves it set.
        sourceReader = new AttachmentLookup(connection, definition.getSourceForm());
    }
}
