/*
 * Stand-in for the BMC AR System Java API (arapi, com.bmc.arsys.api), which is proprietary and served by no
 * package registry. Only the members this program calls are provided, written from its callers.
 */
package com.bmc.arsys.api;

/**
 * The description of a file held in an attachment field.
 */
public class AttachmentValue {

    private final String name;

    private final long originalSize;

    private byte[] content;

    public AttachmentValue(String name, long originalSize) {
        this.name = name;
        this.originalSize = originalSize;
    }

    public AttachmentValue(String name, byte[] content) {
        this.name = name;
        this.originalSize = (content == null) ? 0 : content.length;
        this.content = content;
    }

    /**
     * @return The file's content, or null if it has not been loaded (see ARServerUser.getEntryBlob).
     */
    public byte[] getContent() {
        return content;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }

    public String getName() {
        return name;
    }

    public long getOriginalSize() {
        return originalSize;
    }
}
