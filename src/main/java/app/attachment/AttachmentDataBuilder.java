/*
 * Fills attachment items with their content in size-limited batches: processBatch moves items from
 * the pending queue into a map keyed by item key, loads each one's content from the document
 * store, and sorts it into the completed or failed collection. The three queues come from the base
 * class and must be set up before the first call. A connection failure puts the unfinished items
 * back on the pending queue and rethrows.
 */
package app.attachment;

import migration.DocumentStoreStreams;
import migration.ServerConnectException;
import diagnostics.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AttachmentDataBuilder extends BatchProcessor {
    public static final int BATCH_SIZE = 50;

    private static final long MIN_BATCH_BYTES = 10000000L;

    private final DocumentStoreStreams server;
    private final long maxAttachBytes;

    public AttachmentDataBuilder(DocumentStoreStreams server, int maxAttachSizeMB) throws Exception {
        super(server);
        this.server = server;
        // Multiplying by long literals keeps the arithmetic in long, so a limit of 4096 MB gives
        // 4,294,967,296 bytes.
        this.maxAttachBytes = maxAttachSizeMB * 1024L * 1024L;
    }

    @Override
    public int processBatch() throws Exception {
        int processedCount = 0;

        if (pendingQueue == null || completedItems == null || failedItems == null)
            throw new Exception("Attachment Data Builder Queues not initialised");

        // Get Batch of Attachment Data Requests (Load into a Map by Key)
        Map<String, AttachmentItem> inProgressMap = new HashMap<>(BATCH_SIZE);
        int batchFileSize = 0;
        for (int i = 0; i < BATCH_SIZE; ++i) {
            // Peek rather than poll, so an item that would overflow the batch stays on the queue
            // for the next call.
            AttachmentItem item = pendingQueue.peek();
            if (item == null)
                break; // Queue Empty

            // Oversized items are counted as processed and do not end the loop, but each still
            // uses one of the BATCH_SIZE iterations.
            if (item.sizeBytes > maxAttachBytes) {
                // Too Big to Migrate
                item.setError("Attachment too large for migration");
                failedItems.add(item);
                pendingQueue.poll();
                ++processedCount;
                continue;
            }
            // The byte cap is the larger of MIN_BATCH_BYTES and the attachment limit, so an item
            // within the limit always fits into an empty batch. With a 5 MB limit the cap is
            // 10,000,000: 4 MB items of 4,194,304 bytes total 8,388,608 after two, and a third
            // would reach 12,582,912, so the batch stops at two.
            if (item.sizeBytes + batchFileSize > Long.max(MIN_BATCH_BYTES, maxAttachBytes))
                break; // Batch Big enough

            pendingQueue.poll();
            inProgressMap.put(item.key, item);
            batchFileSize += item.sizeBytes;
        }

        if (logger.isDetailEnabled())
            logger.log(Logger.LogLevel.DETAIL, "Attachment Data Retrieve-Start");

        // Get the data
        for (Iterator<AttachmentItem> i = inProgressMap.values().iterator(); i.hasNext(); ) {
            AttachmentItem attachment = i.next();
            try {
                byte[] content = server.loadContent(attachment.contentKey);
                if (content != null) {
                    attachment.setContent(content);
                    completedItems.add(inProgressMap.get(attachment.key));
                    i.remove();
                    ++processedCount;
                } else {
                    attachment.setError("No content returned for attachment");
                    failedItems.add(attachment);
                    i.remove();
                    ++processedCount;
                }
            } catch (ServerConnectException r) {
                // Items the iterator has already removed are no longer in the map, so only the
                // current item and those not yet loaded go back to the pending queue.
                pendingQueue.addAll(inProgressMap.values());
                throw r;
            } catch (Exception ex) {
                attachment.setError(ex.getMessage());
                failedItems.add(attachment);
                i.remove();
                ++processedCount;
            }
        }

        return processedCount;
    }
}
