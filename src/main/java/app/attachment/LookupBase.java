package app.attachment;

import migration.MigrationServer;
import records.Record;

import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Reads the attachments of a set of entries: the sub class looks up the documents of the next few entry keys,
 * and the attachments are handed out one at a time.
 */
public abstract class LookupBase {

    protected final MigrationServer server;
    protected final String form;
    protected final boolean isTarget;

    /** the keys of the entries whose documents are still to be looked up */
    protected Iterator<String> keyIterator = new ArrayList<String>().iterator();
    /** the documents found and not yet handed out */
    protected final List<AttachmentItem> documents = new LinkedList<>();

    private int totalCount = 0;

    protected LookupBase(MigrationServer server, String form, boolean isTarget) {
        this.server = server;
        this.form = form;
        this.isTarget = isTarget;
    }

    /**
     * Looks up the documents of the next entry keys, adding them to documents.
     *
     * @return the number of documents waiting
     */
    protected abstract int lookupDocuments() throws Exception;

    /**
     * Starts reading the attachments of the entries.
     */
    public void setEntries(Collection<Record> entries) {
        List<String> keys = new ArrayList<>(entries.size());
        for (Record entry : entries) {
            keys.add(entry.getEntryId());
        }
        keyIterator = keys.iterator();
        documents.clear();
        totalCount = 0;
    }

    /**
     * @return true when every attachment of the entries has been handed out
     */
    public boolean isDone() {
        return documents.isEmpty() && !keyIterator.hasNext();
    }

    /**
     * @return the next attachment, or null when there are none left
     */
    public AttachmentItem nextAttachment() throws Exception {
        while (documents.isEmpty() && keyIterator.hasNext()) {
            int waiting = documents.size();
            lookupDocuments();
            totalCount += documents.size() - waiting;
        }
        return documents.isEmpty() ? null : documents.remove(0);
    }

    /**
     * @return the number of attachments found so far
     */
    public int getTotalCount() {
        return totalCount;
    }

    /**
     * @return the number of attachments found and not yet handed out
     */
    public int getQueuedCount() {
        return documents.size();
    }

    /**
     * @return the MIME type for the file name's extension, or application/octet-stream
     */
    protected String getMimeType(String fileName) {
        String mimeType = (fileName == null) ? null : URLConnection.guessContentTypeFromName(fileName);
        return (mimeType == null) ? "application/octet-stream" : mimeType;
    }
}
