/*
 * Abstract base for fetching, in batches, the field values of the records named in an ID list
 * field on the source server. It holds the query settings that subclasses share. create chooses
 * the implementation from the server type, and each subclass supplies fetchBatch.
 */
package app.idlist;

import migration.MigrationServer;
import migration.ServiceNowMigrator;
import diagnostics.Logger;
import records.Record;

import java.util.List;

/**
 * Looks up the field values of ID list entries on the source server, in batches.
 */
public abstract class SourceIdLookup {
    private final MigrationServer sourceServer;
    protected final Logger logger;
    protected final String searchForm;
    protected final List<String> retrieveFields;
    protected final String listField;
    protected int listFieldIndex;
    protected final int maxIdListSize;

    protected int lastIndex = -1;

    protected IdListBatch currentBatch;

    /**
     * Returns a Batch of Records starting at the specified element within the data set.
     */
    protected abstract IdListBatch fetchBatch(Record[] sourceEntries, Record[] targetEntries, int startEntryIndex) throws Exception;

    SourceIdLookup(MigrationServer sourceServer, String listField, String searchForm, List<String> retrieveFields, int maxIDListSize) {
        this.sourceServer = sourceServer;
        this.searchForm = searchForm;
        this.retrieveFields = retrieveFields;
        this.listField = listField;
        this.logger = this.sourceServer.getLog();
        this.maxIdListSize = maxIDListSize;
    }

    /**
     * Only a ServiceNowMigrator source is handled, using the XPath lookup; any other server type
     * throws.
     */
    static SourceIdLookup create(MigrationServer sourceServer, String listField, boolean isTempVarSource, String searchForm, List<String> retrieveFields, int maxIDListSize) throws Exception {
        if (sourceServer instanceof ServiceNowMigrator)
            return new XPathSourceIdLookup(sourceServer, listField, isTempVarSource, searchForm, retrieveFields, maxIDListSize);
        throw new Exception("Server Type not supported for ID List Lookup (Source)");
    }

    /**
     * Clears the current batch and sets lastIndex back to -1, so the next lookup starts without
     * earlier state.
     */
    public void reset() {
        currentBatch = null;
        lastIndex = -1;
    }
}
