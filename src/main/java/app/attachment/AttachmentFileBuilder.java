package app.attachment;

import diagnostics.Logger;
import migration.MigrationServer;
import migration.ServerConnectException;
import migration.ServiceNowMigrator;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads the content of the attachments to be written, in batches of at most BATCH_SIZE attachments and (unless a
 * single attachment is larger) MIN_BATCH_BYTES bytes. An attachment over the size limit is not loaded: it fails with
 * "Attachment too large for migration". Attachments whose content is held already pass straight through.
 *
 * This class loads ServiceNow attachments through the GetAttachment web service of the source
 * (ScriptedAttachmentReader); sub classes load from elsewhere by overriding loadContents.
 */
public class AttachmentFileBuilder extends BatchProcessor {

    public static final int BATCH_SIZE = 50;
    public static final String TOO_LARGE = "Attachment too large for migration";

    private static final long MIN_BATCH_BYTES = 10000000L;

    private final MigrationServer server;
    private final long maxAttachBytes;

    public AttachmentFileBuilder(ServiceNowMigrator server, int maxAttachSizeMB) throws Exception {
        this((MigrationServer) server, maxAttachSizeMB);
    }

    /**
     * @param server the server the content is loaded from
     */
    protected AttachmentFileBuilder(MigrationServer server, int maxAttachSizeMB) throws Exception {
        super(server);
        this.server = server;
        this.maxAttachBytes = maxAttachSizeMB * 1024L * 1024L;
    }

    @Override
    public int processBatch() throws Exception {
        if (pendingQueue == null || completedItems == null || failedItems == null) {
            throw new Exception("Attachment File Builder Queues not initialised");
        }

        List<AttachmentItem> batch = new ArrayList<>(BATCH_SIZE);
        int processedCount = 0;
        long batchFileSize = 0;
        while (batch.size() < BATCH_SIZE) {
            AttachmentItem item = pendingQueue.peek();
            if (item == null) {
                break;
            }
            if (item.sizeBytes > maxAttachBytes) {
                item.setError(TOO_LARGE);
                failedItems.add(item);
                pendingQueue.poll();
                processedCount++;
                continue;
            }
            if (item.getContent() != null) {
                completedItems.add(item);
                pendingQueue.poll();
                processedCount++;
                continue;
            }
            if (!batch.isEmpty() && item.sizeBytes + batchFileSize > Long.max(MIN_BATCH_BYTES, maxAttachBytes)) {
                break;
            }
            pendingQueue.poll();
            batch.add(item);
            batchFileSize += item.sizeBytes;
        }
        if (batch.isEmpty()) {
            return processedCount;
        }

        if (logger.isDetailEnabled()) {
            logger.log(Logger.LogLevel.DETAIL, "Attachment Data Retrieve-Start [%d]", batch.size());
        }
        try {
            loadContents(batch);
        } catch (ServerConnectException ex) {
            for (AttachmentItem item : batch) {
                item.release();
            }
            pendingQueue.addAll(batch);
            throw ex;
        }
        for (AttachmentItem item : batch) {
            if (item.getContent() != null) {
                completedItems.add(item);
            } else {
                if (item.getError() == null) {
                    item.setError("Attachment data not found on the source");
                }
                failedItems.add(item);
            }
            processedCount++;
        }
        return processedCount;
    }

    /**
     * Loads the content of a batch of attachments; an attachment that can't be loaded is left without content,
     * its error set. A connection error is thrown.
     */
    protected void loadContents(List<AttachmentItem> batch) throws Exception {
        Map<String, AttachmentItem> byId = new HashMap<>(batch.size());
        for (AttachmentItem item : batch) {
            byId.put(item.contentKey, item);
        }
        String query = String.format("%sIN%s", ScriptedAttachmentReader.FIELD_SYS_ID, String.join(",", byId.keySet()));
        for (Map<String, String> row : ScriptedAttachmentReader.executeGetAttachment((ServiceNowMigrator) server, query, 0, batch.size())) {
            AttachmentItem item = byId.get(row.get(ScriptedAttachmentReader.FIELD_SYS_ID));
            String data = row.get(ScriptedAttachmentReader.FIELD_DATA);
            if (item != null && data != null) {
                item.setContent(Base64.getMimeDecoder().decode(data));
            }
        }
    }
}
