package app.attachment;

/**
 * An attachment (or image) of a migrated entry, as far as the migration report needs it: the entry it belongs to,
 * its file name and, once it has been handed to the target, the target record it went to.
 */
public class AttachmentRef {

    /** the source entry id, which is also the key of the entry in the chunk's target record set */
    public final String entryId;
    /** true for an image field's content, false for an attachment */
    public final boolean image;
    public final String fileName;
    /** the sys_id of the target record the attachment was handed to (null until then) */
    public String sysId = null;

    private String error = null;

    public AttachmentRef(String entryId, String fileName, boolean image) {
        this.entryId = entryId;
        this.fileName = fileName;
        this.image = image;
    }

    public String getSysId() {
        return sysId;
    }

    /**
     * Notes why the attachment was not migrated.
     */
    public void setError(String error) {
        this.error = error;
    }

    /**
     * @return why the attachment was not migrated, or null
     */
    public String getError() {
        return error;
    }
}
