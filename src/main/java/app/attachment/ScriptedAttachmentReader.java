package app.attachment;

import migration.ServiceNowMigrator;
import migration.WebServiceInstaller;

import org.w3c.dom.Node;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.soap.SOAPMessage;

/**
 * Reads the attachments (and the images of image fields) of ServiceNow records through the scripted web service
 * ITSMB:GetAttachment (WebServiceInstaller.ensureGetAttachmentWebService), content included.
 *
 * The web service takes an encoded query on sys_attachment (query), the index of the first matching attachment
 * (start_index) and the number of attachments wanted (max_count), and answers, in its executeResponse, one
 * attachment element per attachment with the child elements sys_id, table_name, table_sys_id, file_name,
 * content_type, size_bytes and data (the file's bytes, base64).
 *
 * The images of a table's image fields are the attachments of the table IMAGE_TABLE_PREFIX + table whose file name
 * is the field name.
 */
public class ScriptedAttachmentReader extends LookupBase {

    public static final String IMAGE_TABLE_PREFIX = "ZZ_YY";
    public static final String ATTACHMENT_TABLE = "sys_attachment";
    public static final String FIELD_SYS_ID = "sys_id";
    public static final String FIELD_TABLE_NAME = "table_name";
    public static final String FIELD_TABLE_SYS_ID = "table_sys_id";
    public static final String FIELD_FILE_NAME = "file_name";
    public static final String FIELD_CONTENT_TYPE = "content_type";
    public static final String FIELD_SIZE_BYTES = "size_bytes";
    public static final String FIELD_COMPRESSED = "compressed";
    public static final String FIELD_DATA = "data";

    /** the records whose attachments are read in one query */
    public static final int MAX_QUERY_ITEMS = 20;
    /** the attachments read in one request */
    public static final int MAX_COUNT = 50;

    protected final ServiceNowMigrator server;
    protected final String table;
    /** image field to the key its images are matched by (the target field), empty when no images are read */
    protected final Map<String, String> imageFieldMap;
    protected final boolean includeAttachments;

    public ScriptedAttachmentReader(ServiceNowMigrator server, String table, Map<String, String> imageFieldMap, boolean includeAttachments, boolean isTarget) {
        super(server, table, isTarget);
        this.server = server;
        this.table = table;
        this.imageFieldMap = imageFieldMap;
        this.includeAttachments = includeAttachments;
    }

    public ScriptedAttachmentReader(ServiceNowMigrator server, String table, boolean isTarget) {
        this(server, table, Collections.emptyMap(), true, isTarget);
    }

    @Override
    protected int lookupDocuments() throws Exception {
        List<String> keys = new ArrayList<>(MAX_QUERY_ITEMS);
        while (keyIterator.hasNext() && keys.size() < MAX_QUERY_ITEMS) {
            String key = keyIterator.next();
            if (key != null) {
                keys.add(key);
            }
        }
        if (keys.isEmpty()) {
            return documents.size();
        }

        String ids = String.join(",", keys);
        List<String> queries = new ArrayList<>(2);
        if (includeAttachments) {
            queries.add(String.format("%s=%s^%sIN%s", FIELD_TABLE_NAME, table, FIELD_TABLE_SYS_ID, ids));
        }
        if (!imageFieldMap.isEmpty()) {
            queries.add(String.format("%s=%s%s^%sIN%s^%sIN%s", FIELD_TABLE_NAME, IMAGE_TABLE_PREFIX, table, FIELD_TABLE_SYS_ID, ids,
                    FIELD_FILE_NAME, String.join(",", imageFieldMap.keySet())));
        }

        for (String query : queries) {
            int start = 0;
            List<Map<String, String>> rows;
            do {
                rows = readAttachments(query, start, MAX_COUNT);
                for (Map<String, String> row : rows) {
                    addDocument(row);
                }
                start += rows.size();
            } while (rows.size() == MAX_COUNT);
        }
        return documents.size();
    }

    /**
     * Reads the attachments matching an encoded query on sys_attachment, from the start index on, at most max.
     *
     * @return per attachment its values by field name
     */
    protected List<Map<String, String>> readAttachments(String query, int start, int max) throws Exception {
        return executeGetAttachment(server, query, start, max);
    }

    private void addDocument(Map<String, String> row) {
        String fileName = row.get(FIELD_FILE_NAME);
        String tableName = row.get(FIELD_TABLE_NAME);
        boolean image = tableName != null && tableName.startsWith(IMAGE_TABLE_PREFIX);
        if (image && !imageFieldMap.containsKey(fileName)) {
            return;
        }
        String data = row.get(FIELD_DATA);
        byte[] content = (data == null || data.isEmpty()) ? null : Base64.getMimeDecoder().decode(data);
        long size;
        try {
            size = Long.parseLong(row.get(FIELD_SIZE_BYTES).trim());
        } catch (Exception ex) {
            size = (content == null) ? 0 : content.length;
        }
        String contentType = row.get(FIELD_CONTENT_TYPE);
        if (contentType == null || contentType.isEmpty()) {
            contentType = getMimeType(fileName);
        }
        String sysId = row.get(FIELD_SYS_ID);
        AttachmentItem item = new AttachmentItem(null, row.get(FIELD_TABLE_SYS_ID), sysId, sysId, 0, fileName, contentType, content, size, image);
        if (image) {
            item.entryKey = imageFieldMap.get(fileName);
        }
        String compressed = row.get(FIELD_COMPRESSED);
        item.compressed = compressed != null && (compressed.equalsIgnoreCase("true") || compressed.equals("1"));
        documents.add(item);
    }

    /**
     * Runs the GetAttachment web service.
     *
     * @return per attachment its values by element name
     */
    public static List<Map<String, String>> executeGetAttachment(ServiceNowMigrator server, String query, int start, int max) throws Exception {
        String webService = WebServiceInstaller.buildWebServiceName(null, WebServiceInstaller.GET_ATTACHMENT_WS, WebServiceInstaller.GET_ATTACHMENT_VERSION);
        SOAPMessage response = server.executeWebServiceWithParams(webService, WebServiceInstaller.GET_ATTACHMENT_INPUTS,
                Integer.toString(start), Integer.toString(max), query);
        List<Map<String, String>> rows = new ArrayList<>();
        collectAttachments(response.getSOAPBody(), rows);
        return rows;
    }

    private static void collectAttachments(Node parent, List<Map<String, String>> rows) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            if ("attachment".equals(localName(n))) {
                Map<String, String> row = new HashMap<>();
                for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
                    if (c.getNodeType() == Node.ELEMENT_NODE) {
                        row.put(localName(c), c.getTextContent());
                    }
                }
                rows.add(row);
            } else {
                collectAttachments(n, rows);
            }
        }
    }

    private static String localName(Node n) {
        String name = (n.getLocalName() != null) ? n.getLocalName() : n.getNodeName();
        int colon = name.indexOf(':');
        return (colon < 0) ? name : name.substring(colon + 1);
    }
}
