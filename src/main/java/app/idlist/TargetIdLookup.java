/*
 * Abstract base for resolving target record IDs for a batch whose reference rows were filled from
 * the source. create picks the XPath implementation for a ServiceNowMigrator server and throws for
 * any other server type.
 */
package app.idlist;

import migration.MigrationServer;
import migration.ServiceNowMigrator;
import diagnostics.Logger;

public abstract class TargetIdLookup {
    private final MigrationServer server;
    protected final Logger logger;
    protected final String searchForm;
    protected final String[] queryFieldNames;
    protected final String targetFieldName;

    public TargetIdLookup(MigrationServer svr, String searchForm, String targetFieldName, String[] queryFieldNames) {
        this.server = svr;
        logger = server.getLog();
        this.searchForm = searchForm;
        this.queryFieldNames = queryFieldNames;
        this.targetFieldName = targetFieldName;
    }

    static TargetIdLookup create(MigrationServer svr, String searchForm, String targetFieldName, String[] queryFieldNames) throws Exception {
        if (svr instanceof ServiceNowMigrator)
            return new XPathTargetIdLookup(svr, searchForm, targetFieldName, queryFieldNames);
        throw new Exception("Server Type not supported for ID List Lookup (Target)");
    }

    public void reset() {
    }

    /**
     * Implementations fill each batch entry's result slots from matches found on the target
     * server.
     */
    public abstract void assignTargets(IdListBatch batch) throws Exception;
}
