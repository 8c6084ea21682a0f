package app.attachment;

import diagnostics.Logger;
import migration.MigrationServer;

import java.util.Queue;

/**
 * Loads the content of the attachments waiting to be written, a batch at a time: each processed attachment is moved
 * from the pending queue to the completed queue (content loaded) or to the failed queue (error set).
 */
public abstract class BatchProcessor {

    protected final Logger logger;

    protected Queue<AttachmentItem> pendingQueue = null;
    protected Queue<AttachmentItem> completedItems = null;
    protected Queue<AttachmentRef> failedItems = null;

    public BatchProcessor(MigrationServer server) throws Exception {
        this.logger = server.getLog();
    }

    public void setPendingCreates(Queue<AttachmentItem> pending) {
        pendingQueue = pending;
    }

    public void setProcessedItems(Queue<AttachmentItem> processed) {
        completedItems = processed;
    }

    public void setUnmigratedQueue(Queue<AttachmentRef> unmigrated) {
        failedItems = unmigrated;
    }

    /**
     * Loads the content of the next batch of pending attachments.
     *
     * @return the number of attachments processed
     */
    public abstract int processBatch() throws Exception;
}
