/*
 * Copies the files held in a Remedy form's attachment fields to the target records, either as
 * attachments or as the images of mapped image fields. The constructor first works out which
 * fields to read. Those are the fields migrated as attachments plus the attachment fields mapped
 * to target image fields. It then calls initReaders. The reader takes entry keys in batches,
 * queries only those fields and turns each attachment value into an item. The loader later fetches
 * each item's bytes from the server by entry id and field id. The form and connection must be set
 * before initReaders, because the reader's constructor passes them on.
 */
package app.attachments.migrate;

import app.attachment.AttachmentFileBuilder;
import app.attachment.AttachmentItem;
import app.attachment.LookupBase;
import app.deletion.DataMigrateStep;
import app.form.FieldDef;
import com.bmc.arsys.api.AttachmentValue;
import com.bmc.arsys.api.DataType;
import com.bmc.arsys.api.Entry;
import com.bmc.arsys.api.Value;
import mapping.DataMappingDefinition;
import migration.ArServer;
import migration.ServerConnectException;
import records.FieldValue;
import records.Record;
import records.RecordSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Migrates the files of a Remedy form's attachment fields to the ServiceNow target records: as attachments (all
 * attachment fields, or the form mapping's attachment set) and, for attachment fields mapped to image fields, as
 * the images of those fields.
 */
public class AttachmentMigration extends AbstractAttachmentMigration {

    /** the AR System data type code of attachment fields */
    private static final int AR_ATTACHMENT_TYPE = 11;
    /** the entries whose attachment fields are read in one query */
    private static final int MAX_QUERY_ITEMS = 20;

    private final ArServer connection;
    private final String form;
    /** the attachment fields read, by name */
    private final LinkedHashMap<String, FieldDef> attachmentFields = new LinkedHashMap<>();
    /** the attachment fields whose files are migrated as attachments */
    private final Set<String> attachmentFieldNames = new HashSet<>();
    /** attachment field to the target image field it is mapped to */
    private final Map<String, String> imageFieldMap = new HashMap<>();

    public AttachmentMigration(DataMigrateStep step, DataMappingDefinition definition) throws Exception {
        super(step, definition);

        // The source connection must be an ArServer; any other type fails here with a
        // ClassCastException.
        connection = (ArServer) sourceConnection;
        form = definition.getSourceForm();
        // ATTACH_ALL takes every attachment field of the source table, and ATTACH_SET takes the
        // names in the mapping's attachment set. Any other option leaves the set empty, so only
        // image fields can be read.
        switch (definition.getAttachmentsOption()) {
            case DataMappingDefinition.ATTACH_ALL:
                for (FieldDef field : sourceTable.getFields()) {
                    if (connection.isAttachmentField(field)) {
                        attachmentFieldNames.add(field.getName());
                    }
                }
                break;
            case DataMappingDefinition.ATTACH_SET:
                attachmentFieldNames.addAll(definition.getAttachmentSet().getAttachmentFields());
                break;
            default:
                break;
        }
        if (imagesEnabled) {
            // An image mapping is kept only when its source field exists in the source table and
            // is an attachment field.
            for (Map.Entry<String, String> image : mapImageFields(targetServer2, definition).entrySet()) {
                FieldDef field = sourceTable.getField(image.getKey());
                if (field != null && connection.isAttachmentField(field)) {
                    imageFieldMap.put(image.getKey(), image.getValue());
                }
            }
        }
        // A field in both sets is queried once, but it still yields two items: one attachment and
        // one image.
        Set<String> readFields = new HashSet<>(attachmentFieldNames);
        readFields.addAll(imageFieldMap.keySet());
        // Walking the table's fields keeps attachmentFields in table order and drops set names
        // that the table does not have.
        for (FieldDef field : sourceTable.getFields()) {
            if (readFields.contains(field.getName())) {
                attachmentFields.put(field.getName(), field);
            }
        }
        initReaders();
    }

    @Override
    protected void initReaders() throws Exception {
        sourceReader = new RemedyAttachmentReader();
        setFileLoader(new RemedyFileLoader(migrationOptions.getMaxAttachSizeMb()));
    }

    /**
     * Reads the files held in the attachment fields of the entries.
     */
    private class RemedyAttachmentReader extends LookupBase {

        RemedyAttachmentReader() {
            super(connection, AttachmentMigration.this.form, false);
        }

        @Override
        protected int lookupDocuments() throws Exception {
            // Takes at most MAX_QUERY_ITEMS (20) keys per call, so 45 pending keys need three
            // calls: 20, 20 and 5.
            List<String> keys = new ArrayList<>(MAX_QUERY_ITEMS);
            while (keyIterator.hasNext() && keys.size() < MAX_QUERY_ITEMS) {
                keys.add(keyIterator.next());
            }
            // No query is made when the keys have run out or no field is to be read; the current
            // item count is returned unchanged.
            if (keys.isEmpty() || attachmentFields.isEmpty()) {
                return documents.size();
            }

            RecordSet entries = connection.queryEntriesByIds(form, keys, 0, keys.size(), attachmentFields);
            for (Record entry : entries.entryList()) {
                for (FieldDef field : attachmentFields.values()) {
                    FieldValue fieldValue = entry.getValue(field.getName());
                    // Skips fields that are empty in this entry or that do not hold an
                    // AttachmentValue.
                    if (fieldValue == null || !(fieldValue.value instanceof Value)
                            || !(((Value) fieldValue.value).getValue() instanceof AttachmentValue)) {
                        continue;
                    }
                    AttachmentValue file = (AttachmentValue) ((Value) fieldValue.value).getValue();
                    String fileName = baseName(file.getName());
                    // The field label must hold the numeric field id; a non-numeric label throws
                    // NumberFormatException. The item key joins the entry id and the field id, so
                    // entry "000000000000123" and field 536870913 give
                    // "000000000000123#!#536870913".
                    int fieldId = Integer.parseInt(field.getLabel());
                    String key = String.format("%s#!#%d", entry.getEntryId(), fieldId);

                    if (attachmentFieldNames.contains(field.getName())) {
                        documents.add(new AttachmentItem(null, entry.getEntryId(), key, entry.getEntryId(), fieldId, fileName,
                                getMimeType(fileName), null, file.getOriginalSize(), false));
                    }
                    String imageField = imageFieldMap.get(field.getName());
                    if (imageField != null) {
                        // The "#!#image" suffix keeps this key distinct from the attachment item
                        // of the same field. The item's entryKey is set to the target image field
                        // name.
                        AttachmentItem image = new AttachmentItem(null, entry.getEntryId(), key + "#!#image", entry.getEntryId(), fieldId,
                                fileName, getMimeType(fileName), null, file.getOriginalSize(), true);
                        image.entryKey = imageField;
                        documents.add(image);
                    }
                }
            }
            return documents.size();
        }

        /**
         * @return the file name without the client folder Remedy may keep with it
         */
        private String baseName(String fileName) {
            // A missing file name becomes "" so that callers never get null.
            if (fileName == null) {
                return "";
            }
            // Cuts after whichever separator comes last, so "C:\docs\a.txt" gives "a.txt". With no
            // separator both indexes are -1, and -1 + 1 = 0 keeps the whole name.
            return fileName.substring(Integer.max(fileName.lastIndexOf('\\'), fileName.lastIndexOf('/')) + 1);
        }
    }

    /**
     * Loads the files from the attachment fields.
     */
    private class RemedyFileLoader extends AttachmentFileBuilder {

        RemedyFileLoader(int maxAttachSizeMB) throws Exception {
            super(connection, maxAttachSizeMB);
        }

        @Override
        protected void loadContents(List<AttachmentItem> batch) throws Exception {
            for (AttachmentItem attachment : batch) {
                // Builds an entry holding only the entry id and an attachment value with the
                // item's name and size, for loadAttachments to work on.
                Entry entry = new Entry();
                entry.setEntryId(attachment.contentKey);
                entry.put(attachment.fieldId, new Value(new AttachmentValue(attachment.fileName, attachment.sizeBytes), DataType.toDataType(AR_ATTACHMENT_TYPE)));
                try {
                    connection.loadAttachments(entry, Collections.singletonList(attachment.fieldId), form);
                    // Takes the content from the entry's value for the field after the load.
                    attachment.setContent(((AttachmentValue) entry.get(attachment.fieldId).getValue()).getContent());
                } catch (ServerConnectException ex) {
                    throw ex;
                } catch (Exception ex) {
                    attachment.setError(ex.getMessage());
                }
            }
        }
    }
}
