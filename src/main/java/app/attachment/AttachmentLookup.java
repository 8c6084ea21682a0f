/*
 * Builds and runs a database query that fetches document rows for up to twenty pending keys at a
 * time, and turns each row into an attachment item. initialize must be called first to bind the
 * source and target record sets. lookupDocuments then drains keys from the inherited key iterator,
 * sends one OR-joined query and appends each result row to the inherited document list through
 * addDocument.
 */
package app.attachment;

import migration.DocumentStoreStreams;
import diagnostics.Logger;
import records.RecordSet;

import java.sql.ResultSet;

public class AttachmentLookup extends LookupBase {
    public final String idField = "Id";
    public final String siteIdField = "SiteId";
    public final String internalVersionField = "InternalVersion";
    public final String contentField = "Content";

    public final String idColumn = "ID";
    public final String siteIdColumn = "SiteId";
    public final String internalVersionColumn = "InternalVersion";
    public final String dirNameColumn = "DirName";
    public final String leafNameColumn = "LeafName";
    public final String sizeColumn = "Size";
    public final String uiVersionColumn = "UIVersion";

    public final String lookupQuery =
            "SELECT siteId, Id, InternalVersion, Level, LeafName, Size FROM AllDocs WHERE %s";

    public final int MAX_QUERY_ITEMS = 20;

    public RecordSet source = null;
    public RecordSet target = null;

    private final DocumentStoreStreams server;
    private final Logger logger;
    private String cachedQuery = null;

    public AttachmentLookup(DocumentStoreStreams server, String form) {
        super(server, form, false);
        this.server = server;
        logger = this.server.getLog();
    }

    public void initialize(RecordSet src, RecordSet tgt) {
        source = src;
        target = tgt;
        // Dropping any built query makes the next lookup rebuild it from keys rather than carry it
        // over to a new pair of record sets.
        cachedQuery = null;
    }

    @Override
    protected int lookupDocuments() throws Exception {
        if (source == null || target == null)
            throw new Exception("Attachment Lookup not yet initialised");

        // A query left over from a run whose execution threw is reused as it stands, so a retry
        // sends the same keys instead of consuming new ones.
        if (cachedQuery == null) {
            StringBuilder queryString = new StringBuilder(2000);
            for (int count = 0; keyIterator.hasNext() && count < MAX_QUERY_ITEMS; count++) {
                String[] keyParts = server.splitKey(keyIterator.next());
                // Each key becomes one clause, with quotes in the ID doubled and the level parsed
                // as an integer; two keys give (Id='a' AND Level=1) OR (Id='b' AND Level=2). A
                // non-numeric level throws NumberFormatException.
                queryString.append("(Id='").append(keyParts[0].replace("'", "''")).append("' AND Level=").append(Integer.parseInt(keyParts[1].trim())).append(") OR ");
            }
            // No key was consumed, so nothing new was added and the current document count is
            // returned without querying.
            if (queryString.length() <= 4)
                return documents.size();

            queryString.delete(queryString.length() - 4, queryString.length()); // Delete trailing operator
            cachedQuery = String.format(lookupQuery, queryString);
        }

        logger.log(Logger.LogLevel.DETAIL, "Executing Query to extract Document Data\n%s", cachedQuery);
        ResultSet r = server.executeQuery(cachedQuery);
        // Columns are read by position in the SELECT list: 2 is Id, 4 is Level, 5 is LeafName and
        // 6 is Size.
        while (r.next())
            addDocument(r.getString(2), r.getInt(4), r.getString(5), r.getInt(6));

        cachedQuery = null;
        return documents.size();
    }

    // Document key: id, level separator, level
    private void addDocument(String docId, int level, String fileName, int size) {
        // For example, docId abc with level 3 gives abc#!#3, which is passed as all three
        // identifier arguments.
        String id = String.format("%s%s%d", docId, "#!#", level);
        String mimeType = getMimeType(fileName);
        AttachmentItem item = new AttachmentItem(null, id, id, id, 0, fileName, mimeType, null, size, false);
        documents.add(item);
    }
}
