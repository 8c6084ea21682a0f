/*
 * Reads, loads, writes and deletes ServiceNow attachments held as sys_attachment records, with
 * their content split across sys_attachment_doc records. readAttachments lists attachment metadata
 * rows for a query. loadContent later fetches the doc chunks of one attachment by its contentKey,
 * joins them in position order and gunzips them when the attachment is compressed. writeAttachment
 * creates the sys_attachment record first, because every doc record references its sys_id, then
 * writes uncompressed chunks of CHUNK_SIZE bytes. deleteAttachment removes the doc records before
 * the sys_attachment record, and writeAttachment calls it to undo a partial write.
 */
package app.attachment;

import app.form.FieldDef;
import migration.ServiceNowMigrator;
import records.Record;
import records.RecordSet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;

/**
 * Reads the attachments of ServiceNow records from the attachment records themselves: sys_attachment (one record
 * per file: file_name, content_type, size_bytes, compressed, table_name, table_sys_id) without content, which is
 * held in sys_attachment_doc (sys_attachment, position, length, data: a base64 chunk of the file, of its gzip form
 * when compressed). Also writes and deletes attachments in that form.
 */
public class AttachmentRecordReader extends ScriptedAttachmentReader {

    public static final String DOC_TABLE = "sys_attachment_doc";
    public static final String FIELD_ATTACHMENT = "sys_attachment";
    public static final String FIELD_POSITION = "position";
    public static final String FIELD_LENGTH = "length";
    /** the bytes of a file held in one sys_attachment_doc record */
    public static final int CHUNK_SIZE = 32768;

    private static final String[] ATTACHMENT_FIELDS = {FIELD_SYS_ID, FIELD_TABLE_NAME, FIELD_TABLE_SYS_ID, FIELD_FILE_NAME,
            FIELD_CONTENT_TYPE, FIELD_SIZE_BYTES, FIELD_COMPRESSED};
    /**
     * Leaves out sys_id, which the server assigns and createEntry returns.
     */
    private static final String[] NEW_ATTACHMENT_FIELDS = {FIELD_TABLE_NAME, FIELD_TABLE_SYS_ID, FIELD_FILE_NAME,
            FIELD_CONTENT_TYPE, FIELD_SIZE_BYTES, FIELD_COMPRESSED};
    private static final String[] DOC_FIELDS = {FIELD_ATTACHMENT, FIELD_POSITION, FIELD_LENGTH, FIELD_DATA};

    public AttachmentRecordReader(ServiceNowMigrator server, String table, Map<String, String> imageFieldMap, boolean includeAttachments, boolean isTarget) {
        super(server, table, imageFieldMap, includeAttachments, isTarget);
    }

    @Override
    protected List<Map<String, String>> readAttachments(String query, int start, int max) throws Exception {
        RecordSet entries = server.retrieveFields(ATTACHMENT_TABLE, query, start, max, fieldMap(ATTACHMENT_FIELDS));
        List<Map<String, String>> rows = new ArrayList<>(entries.size());
        for (Record entry : entries.entryList()) {
            Map<String, String> row = new HashMap<>();
            for (String field : ATTACHMENT_FIELDS) {
                row.put(field, entry.getText(field));
            }
            // When a record's sys_id text comes back null or empty, the row takes the record's
            // entry id instead.
            if (row.get(FIELD_SYS_ID) == null || row.get(FIELD_SYS_ID).isEmpty()) {
                row.put(FIELD_SYS_ID, entry.getEntryId());
            }
            rows.add(row);
        }
        return rows;
    }

    /**
     * Loads the content of an attachment read by this reader from its sys_attachment_doc records.
     */
    public static byte[] loadContent(ServiceNowMigrator server, AttachmentItem attachment) throws Exception {
        // The TreeMap keys chunks by position, so they are joined in position order whatever order
        // the pages return them in; a repeated position keeps the last chunk read.
        TreeMap<Integer, byte[]> chunks = new TreeMap<>();
        String query = String.format("%s=%s", FIELD_ATTACHMENT, attachment.contentKey);
        int start = 0;
        RecordSet docs;
        // Pages through the doc records MAX_COUNT at a time; a page shorter than MAX_COUNT ends
        // the loop, so a count that is an exact multiple costs one extra, empty request.
        do {
            docs = server.retrieveFields(DOC_TABLE, query, start, MAX_COUNT, fieldMap(DOC_FIELDS));
            for (Record doc : docs.entryList()) {
                String data = doc.getText(FIELD_DATA);
                // A position that is missing or not an integer throws here and aborts the whole
                // load.
                chunks.put(Integer.parseInt(doc.getText(FIELD_POSITION).trim()),
                        (data == null) ? new byte[0] : Base64.getMimeDecoder().decode(data));
            }
            start += docs.size();
        } while (docs.size() == MAX_COUNT);

        // sizeBytes is only a capacity hint, clamped to 0 through Integer.MAX_VALUE - 8 so the int
        // cast stays non-negative and within array limits; the buffer grows as chunks are written.
        ByteArrayOutputStream content = new ByteArrayOutputStream((int) Long.min(Integer.MAX_VALUE - 8, Long.max(0, attachment.sizeBytes)));
        for (byte[] chunk : chunks.values()) {
            content.write(chunk);
        }
        // For a compressed attachment the joined chunks form one gzip stream, and only the
        // decompressed bytes are returned.
        if (!attachment.compressed) {
            return content.toByteArray();
        }
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(content.toByteArray()))) {
            return in.readAllBytes();
        }
    }

    /**
     * Attaches a file to a record: a sys_attachment record and the sys_attachment_doc records of its content.
     *
     * @return the sys_id of the sys_attachment record
     */
    public static String writeAttachment(ServiceNowMigrator server, String table, String recordId, String fileName, String contentType, byte[] content) throws Exception {
        if (content == null) {
            content = new byte[0];
        }
        Record entry = new Record(Arrays.asList(NEW_ATTACHMENT_FIELDS));
        entry.putValue(FIELD_TABLE_NAME, table, ServiceNowMigrator.TYPE_STRING);
        entry.putValue(FIELD_TABLE_SYS_ID, recordId, ServiceNowMigrator.TYPE_STRING);
        entry.putValue(FIELD_FILE_NAME, fileName, ServiceNowMigrator.TYPE_STRING);
        entry.putValue(FIELD_CONTENT_TYPE, contentType, ServiceNowMigrator.TYPE_STRING);
        entry.putValue(FIELD_SIZE_BYTES, Integer.toString(content.length), ServiceNowMigrator.TYPE_INTEGER);
        // Content is written as plain chunks, so compressed is false and size_bytes is the raw
        // length.
        entry.putValue(FIELD_COMPRESSED, "false", ServiceNowMigrator.TYPE_BOOLEAN);
        String attachmentId = server.createEntry(ATTACHMENT_TABLE, entry, new ArrayList<>(fieldMap(NEW_ATTACHMENT_FIELDS).values()));

        try {
            List<FieldDef> docFields = new ArrayList<>(fieldMap(DOC_FIELDS).values());
            int position = 0;
            // The position == 0 test writes one doc record even for empty content; for 70000 bytes
            // the loop writes chunks of 32768, 32768 and 4464 bytes at positions 0, 1 and 2.
            for (int offset = 0; offset < content.length || position == 0; offset += CHUNK_SIZE) {
                // The last chunk takes only the bytes left, so copyOfRange never reads past the
                // end of the content.
                int length = Integer.min(CHUNK_SIZE, content.length - offset);
                Record doc = new Record(Arrays.asList(DOC_FIELDS));
                doc.putValue(FIELD_ATTACHMENT, attachmentId, ServiceNowMigrator.TYPE_REFERENCE);
                doc.putValue(FIELD_POSITION, Integer.toString(position++), ServiceNowMigrator.TYPE_INTEGER);
                doc.putValue(FIELD_LENGTH, Integer.toString(length), ServiceNowMigrator.TYPE_INTEGER);
                doc.putValue(FIELD_DATA, Base64.getEncoder().encodeToString(Arrays.copyOfRange(content, offset, offset + length)), ServiceNowMigrator.TYPE_STRING);
                server.createEntry(DOC_TABLE, doc, docFields);
            }
        } catch (Exception ex) {
            // Removes the attachment record and any chunks already written; a failure of that
            // cleanup is dropped so the error that stopped the write is rethrown.
            try {
                deleteAttachment(server, attachmentId);
            } catch (Exception ignored) {
                // the error that stopped the write is reported
            }
            throw ex;
        }
        return attachmentId;
    }

    /**
     * Deletes an attachment: its sys_attachment_doc records, then its sys_attachment record.
     */
    public static void deleteAttachment(ServiceNowMigrator server, String attachmentId) throws Exception {
        String query = String.format("%s=%s", FIELD_ATTACHMENT, attachmentId);
        RecordSet docs;
        do {
            // Reads from start 0 on every pass, since the records just deleted drop out of the
            // query result; a full page means more may remain.
            docs = server.retrieveFields(DOC_TABLE, query, 0, MAX_COUNT, fieldMap(new String[]{FIELD_SYS_ID}));
            for (Record doc : docs.entryList()) {
                String docId = doc.getText(FIELD_SYS_ID);
                // Falls back to the entry id when the sys_id text is null or empty, as
                // readAttachments does.
                server.deleteRecord(DOC_TABLE, (docId == null || docId.isEmpty()) ? doc.getEntryId() : docId);
            }
        } while (docs.size() == MAX_COUNT);
        // The sys_attachment record goes last, once its doc records are gone.
        server.deleteRecord(ATTACHMENT_TABLE, attachmentId);
    }

    /**
     * Builds field definitions, each typed as a string, in the order of the names array, so
     * retrieved and created records list their fields in that order.
     */
    private static LinkedHashMap<String, FieldDef> fieldMap(String[] names) {
        LinkedHashMap<String, FieldDef> fields = new LinkedHashMap<>();
        for (String name : names) {
            FieldDef field = new FieldDef(name, name, "string", false);
            field.setPosition(ServiceNowMigrator.TYPE_STRING);
            fields.put(name, field);
        }
        return fields;
    }
}
