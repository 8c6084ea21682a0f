package app.attachment;

/**
 * One attachment read from a server: where it belongs, how it is found again and, once loaded, its content.
 */
public class AttachmentItem extends AttachmentRef {

    /** the id of the target record the attachment goes to, null until the source entry has been migrated */
    public String targetId;
    /** the id of the record that holds the attachment on the server it was read from */
    public final String sourceId;
    /** the unique key of the attachment on the server it was read from */
    public final String key;
    /** what the server needs to load the content (a document key, an entry id, a sys_attachment sys_id) */
    public final String contentKey;
    /** the attachment field of a Remedy entry, 0 elsewhere */
    public final int fieldId;
    public final String contentType;
    public final long sizeBytes;
    /**
     * the key of the attachment within its record, by which source and target attachments are matched: the file name
     * of an attachment, the target field of an image
     */
    public String entryKey;
    /** true when the stored content is gzip compressed (ServiceNow attachment records) */
    public boolean compressed = false;

    private byte[] content;

    public AttachmentItem(String targetId, String sourceId, String key, String contentKey, int fieldId, String fileName,
                          String contentType, byte[] content, long sizeBytes, boolean image) {
        super(sourceId, fileName, image);
        this.targetId = targetId;
        this.sourceId = sourceId;
        this.key = key;
        this.contentKey = contentKey;
        this.fieldId = fieldId;
        this.contentType = contentType;
        this.content = content;
        this.sizeBytes = sizeBytes;
        this.entryKey = fileName;
    }

    public byte[] getContent() {
        return content;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }

    /**
     * Drops the content held; it is loaded again when the attachment is written.
     */
    public void release() {
        content = null;
    }
}
