/*
 * Migrates attachments through a scripted web service on a ServiceNowMigrator source. The
 * constructor builds a map of mapped reference fields, then creates the reader and file loader. On
 * its first call, execute installs the web service and caches the result, retrying on connection
 * errors when the user chooses to. It then migrates in batches of 1000. Cleanup nulls the reader
 * and loader, and reset recreates both.
 */
package app.attachments.migrate;

import records.RecordSet;
import migration.ServerConnectException;
import migration.ServiceNowMigrator;
import migration.WebServiceInstaller;
import app.attachment.AttachmentFileBuilder;
import app.attachment.ScriptedAttachmentReader;

import app.deletion.DataMigrateStep;
import migration.error.MigrationException;

import mapping.DataMappingDefinition;
import mapping.FieldMapping;
import mapping.SimpleMapping;

import java.util.HashMap;
import java.util.Map;

public class ScriptedAttachmentMigration extends AbstractAttachmentMigration {

    private final ServiceNowMigrator connection;
    /**
     * Maps source field to target field, holding only simple mappings whose fields are references
     * on both the source and the target.
     */
    private final Map<String, String> fieldMapping;

    /**
     * Holds the value returned by createWebService; null means it has not run yet, so the service
     * is installed at most once per instance.
     */
    private String applicationScope = null;
 
    public ScriptedAttachmentMigration(DataMigrateStep step, DataMappingDefinition definition) throws Exception {
        super(step, definition);

        connection = (ServiceNowMigrator)step.getParentStep().getSourceConnection();
        fieldMapping = buildFieldMap(definition);
        configureMigrator();
        initTargetWriter();
    }

    private void configureMigrator() throws Exception {
        // With images enabled, the reader gets the field map and a flag that is true whenever the
        // attachments option is non-zero.
        if(imagesEnabled) {
            sourceReader = new ScriptedAttachmentReader(connection, sourceTable.getName(), fieldMapping, definition.getAttachmentsOption() != 0, false);
        } else {
            sourceReader = new ScriptedAttachmentReader(connection, sourceTable.getName(), false);
        }
    }

    private void initTargetWriter() throws Exception {
        setFileLoader(new AttachmentFileBuilder(connection, migrationOptions.getMaxAttachSizeMb()));
    }

    @Override
    public void initialize(RecordSet srcData, RecordSet tgtData) throws Exception {
        super.initialize(srcData, tgtData);
    }

    @Override
    public boolean execute() throws Exception {
        updateProgress(0, String.format("Migrating %s. This can take some time.", getMappingName()));
        // create the script
        if(applicationScope == null) {
            applicationScope = createWebService();
        }
        // A fixed batch size of 1000 is used here.
        return migrateAttachments(1000);
    }

    @Override
    protected void cleanup() {
        super.cleanup();
        this.targetData = null;
        this.sourceData = null;
        this.sourceReader = null;
        this.targetReader = null;
        // The loader is nulled here as well, so reset must call initTargetWriter before another
        // run.
        this.targetFileLoader = null;
        this.migrator = null;

        this.sourcesByTable.clear();
        this.pendingCreates.clear();
        this.pendingDeletes.clear();
        this.processedItems.clear();
        this.migrationQueue.clear();
        this.unmigratedQueue.clear();
    }

    @Override
    public void reset() throws Exception {
        super.reset();
        configureMigrator();
        // The reader is rebuilt first, then the loader.
        initTargetWriter();
    }

    private String createWebService() throws Exception {
        int retryCount = 0;

        // get the scoped application being used
        if(connection.needsLookup(targetServer2)) {
            connection.lookup(targetServer2);
        }
        // The getUserName2 value is passed as the application scope when installing the service.
        String currentApplicationScope = connection.getUserName2();

        // The loop ends only by returning a result or by throwing on ABORT; RETRY adds one to the
        // count, and any other action loops again without counting.
        while(true) {
            try {
                String webServiceSysID = WebServiceInstaller.ensureGetAttachmentWebService(connection, currentApplicationScope, true);

                // The wait happens only when an earlier attempt failed.
                if (retryCount > 0) {
                    waitBeforeRetry();
                }
                return webServiceSysID;
            } catch (ServerConnectException connectError) {
                switch (chooseRetryAction(String.format("Connection Error while creating scripted web service."), connectError, retryCount)) {
                    case RETRY:
                        retryCount++;
                        logWarning(String.format("Error while creating scripted web service. Retrying...%n[%s]", sourceTable.toString(), targetTable.toString(), connectError.getMessage()));
                        break;
                    case ABORT:
                        throw createException(MigrationException.ErrorLevel.FATAL, String.format("User Aborted: Failed to create scripted web service after %d attempts%n%s", retryCount, connectError.getMessage()), null, connectError);
                }
            }
        }
    }

    @Override
    public void updateProgress(int entriesCompleted, String msg) {
        progress.setValue(progressFraction(entriesCompleted));
        parentStep.log(msg);
    }

    private double progressFraction(int entriesCompleted) {
        // Example: total 200 with 50 done gives 0.25; with 300 done it is capped at 1.0; a total
        // of 0 gives 1.0. Double.max keeps the divisor at least 1.
        return sourceReader.getTotalCount() == 0 ? 1d : Double.min(1d , (double)entriesCompleted / Double.max(1d, sourceReader.getTotalCount()));
    }

    // encapsulates the fields being migrated
    private Map<String, String> buildFieldMap(DataMappingDefinition dmd) throws Exception {
        Map<String, String> fieldMap = new HashMap<>();
        for(FieldMapping m : dmd.getFieldMappings().getMappings()) {
            // Non-simple mappings are skipped.
            if(m.getType() == FieldMapping.MappingType.Simple) {
                // check we support the field
                if(connection.isFieldReference(dmd.getSourceForm(), ((SimpleMapping)m).getSourceField()) &&
                        targetServer2.isFieldReference(dmd.getTargetForm(), m.getTargetField())) {
                    // If a source field appears twice, the later mapping replaces the earlier one.
                    fieldMap.put(((SimpleMapping)m).getSourceField(), m.getTargetField());
                }
            }
        }
        return fieldMap;
    }
}
