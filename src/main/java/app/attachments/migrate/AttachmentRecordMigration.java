/*
 * Copies attachments and images between ServiceNow instances. It uses AttachmentRecordReader to
 * list the source's attachment records, and an anonymous file loader fetches each item's content
 * with AttachmentRecordReader.loadContent. The image field mappings are filtered before the reader
 * is built, because the reader takes them as a constructor argument.
 */
package app.attachments.migrate;

import app.attachment.AttachmentFileBuilder;
import app.attachment.AttachmentItem;
import app.attachment.AttachmentRecordReader;
import app.deletion.DataMigrateStep;
import mapping.DataMappingDefinition;
import migration.ServerConnectException;
import migration.ServiceNowMigrator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Migrates the attachments and images of ServiceNow records to ServiceNow target records through the attachment
 * records (sys_attachment, sys_attachment_doc) of both instances, without a web service on the source.
 */
public class AttachmentRecordMigration extends AbstractAttachmentMigration {

    private final ServiceNowMigrator connection;

    public AttachmentRecordMigration(DataMigrateStep step, DataMappingDefinition definition) throws Exception {
        super(step, definition);

        // The source connection must be a ServiceNowMigrator, or the cast throws.
        connection = (ServiceNowMigrator) sourceConnection;
        initReaders();
    }

    @Override
    protected void initReaders() throws Exception {
        Map<String, String> imageFieldMap = new HashMap<>();
        if (imagesEnabled) {
            for (Map.Entry<String, String> image : mapImageFields(targetServer2, definition).entrySet()) {
                // Keeps an image mapping only when the connection reports its source field as a
                // reference field.
                if (connection.isFieldReference(definition.getSourceForm(), image.getKey())) {
                    imageFieldMap.put(image.getKey(), image.getValue());
                }
            }
        }
        // Any attachments option other than 0 turns on the reading of attachments.
        sourceReader = new AttachmentRecordReader(connection, sourceTable.getName(), imageFieldMap, definition.getAttachmentsOption() != 0, false);

        setFileLoader(new AttachmentFileBuilder(connection, migrationOptions.getMaxAttachSizeMb()) {
            @Override
            protected void loadContents(List<AttachmentItem> batch) throws Exception {
                for (AttachmentItem attachment : batch) {
                    try {
                        attachment.setContent(AttachmentRecordReader.loadContent(connection, attachment));
                    } catch (ServerConnectException ex) {
                        throw ex;
                    } catch (Exception ex) {
                        attachment.setError(ex.getMessage());
                    }
                }
            }
        });
    }
}
