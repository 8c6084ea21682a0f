/*
 * Abstract base of the migration steps. The constructor pulls the project model, settings, source
 * and target connections, form caches and ID mappings from the shared Execution, turning a failed
 * connection, cache or ID mapping lookup into a FATAL MigrationException. Progress and the current
 * item are JavaFX properties a UI can bind to. Subclasses supply execute, cleanup, getStepName and
 * createException, the last built through buildException in the subclasses here.
 * handleConnectionError chooses between waiting and retrying, prompting the user, or aborting
 * after a connection failure.
 */
package app.deletion;

import app.execution.Execution;
import app.execution.IdMappingCaches;
import app.form.FormCache;
import diagnostics.Logger;
import diagnostics.Logger.LogLevel;
import mapping.AppSettings;
import mapping.AppSettings.ConnectErrorAction;
import mapping.DataMappingDefinition;
import mapping.ProjectModel;
import migration.MigrationServer;
import migration.ServerConnectException;
import migration.error.EntryMigrationException;
import migration.error.FatalMigrationException;
import migration.error.MappingTerminatedException;
import migration.error.MigrationException;
import migration.error.MigrationException.ErrorLevel;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public abstract class MigrationStep2
{
    /**
     * Identifies the stage; the constructor's error messages use its name with underscores turned
     * into spaces, so DATA_RETRIEVE becomes "DATA RETRIEVE".
     */
    public enum StepType
    {
        INITIALISATION,
        DMD_MIGRATION,
        MIGRATION,
        DATA_RETRIEVE,
        INITIALISE_KEY_CACHE,
        TRANSFORM,
        DATA_UPDATE,
        DELETE_RETRIEVE,
        TARGET_DELETE,
        ATTACH_MIGRATE,
        REPORT
    }

    /**
     * Outcomes returned by handleConnectionError.
     */
    public enum ErrorAction
    {
        ABORT,
        RETRY,
        PROMPT
    }

    /**
     * Negative codes mark unsuccessful end states, 0 is ready, 1 running and 2 complete;
     * statusToText turns them into labels.
     */
    public static final int STATUS_CANCELLED = -4;
    public static final int STATUS_ABORTED = -3;
    public static final int STATUS_WARNING = -2;
    public static final int STATUS_FAILED = -1;
    public static final int STATUS_COMPLETE = 2;
    public static final int STATUS_IN_PROGRESS = 1;
    public static final int STATUS_READY = 0;

    protected final StepType type;

    protected final ProjectModel project;
    protected final AppSettings migrationOptions;
    protected final MigrationServer sourceConnection;
    protected final MigrationServer targetConnection;
    protected final FormCache sourceObjectCache;
    protected final FormCache targetObjectCache;
    protected final IdMappingCaches idMappingCache;

    protected final Execution context;

    protected final DoubleProperty progress;
    protected final ObjectProperty<StepItem> currentItem = new SimpleObjectProperty<>(null);

    private final StringProperty statusText;
    protected final String sourceServer;
    protected final String sourceSchema;
    protected final String targetServer;
    protected final String targetSchema;

    protected final DataMappingDefinition definition;

    /**
     * Default weight of 1; ChildStep redeclares this abstract, so its subclasses must choose their
     * own.
     */
    public double getWeight()
    {
        return 1;
    }

    public MigrationStep2(Execution context, StepType type, DataMappingDefinition definition) throws Exception
    {
        this.type = type;
        this.definition = definition;

        // These lookups, and the connection name reads below, sit outside the guarded blocks, so
        // their exceptions propagate unchanged rather than as FATAL MigrationExceptions.
        project = context.getProject().getProjectModel();
        migrationOptions = context.getProject().getAppSettings();

        progress = new SimpleDoubleProperty(0);
        statusText = new SimpleStringProperty();

        this.context = context;

        // Form and field names of the current connections are captured once as strings at
        // construction.
        sourceServer = context.getSourceConnection().getCurrentFormName();
        sourceSchema = context.getSourceConnection().getCurrentFieldName();
        targetServer = context.getTargetConnection().getCurrentFormName();
        targetSchema = context.getTargetConnection().getCurrentFieldName();

        try
        {
            sourceConnection = context.getSourceConnection();
        }
        catch (Exception ex)
        {
            // Each guarded lookup builds its step label from the type name and puts the cause's
            // message on a new line, with no forms or entry id.
            throw buildException(ErrorLevel.FATAL,
                    type.name().replace("_", " "),
                    String.format("Failed to obtain Source Connection%n%s", ex.getMessage()),
                    null,
                    null,
                    null,
                    ex);
        }
        try
        {
            targetConnection = context.getTargetConnection();
        }
        catch (Exception ex)
        {
            throw buildException(ErrorLevel.FATAL,
                    type.name().replace("_", " "),
                    String.format("Failed to obtain Target Connection%n%s", ex.getMessage()),
                    null,
                    null,
                    null,
                    ex);
        }
        try
        {
            sourceObjectCache = context.getSourceCache();
        }
        catch (Exception ex)
        {
            throw buildException(ErrorLevel.FATAL,
                    type.name().replace("_", " "),
                    String.format("Failed to obtain Source Object Cache%n%s", ex.getMessage()),
                    null,
                    null,
                    null,
                    ex);
        }
        try
        {
            targetObjectCache = context.getTargetCache();
        }
        catch (Exception ex)
        {
            throw buildException(ErrorLevel.FATAL,
                    type.name().replace("_", " "),
                    String.format("Failed to obtain Target Object Cache%n%s", ex.getMessage()),
                    null,
                    null,
                    null,
                    ex);
        }
        try
        {
            idMappingCache = context.getIdMappings();
        }
        catch (Exception ex)
        {
            throw buildException(ErrorLevel.FATAL,
                    type.name().replace("_", " "),
                    String.format("Failed to obtain ID Mapping Cache%n%s", ex.getMessage()),
                    null,
                    null,
                    null,
                    ex);
        }
    }

    public DataMappingDefinition getDefinition()
    {
        return definition;
    }

    public StepType getType()
    {
        return type;
    }

    public abstract String getStepName();

    public double getProgress()
    {
        return progress.get();
    }

    public abstract boolean execute() throws Exception;

    protected Logger getLogger()
    {
        return context.getLogger();
    }

    /**
     * Null messages are dropped, so callers may pass null to mean there is nothing to log.
     */
    protected void log(String msg, LogLevel level)
    {
        if (msg != null)
        {
            getLogger().log(msg, level);
        }
    }

    protected void onStart() {}

    /**
     * Chooses the exception type by level: MAPPING_LEVEL keeps both forms, ENTRY_LEVEL also
     * records the entry id, and FATAL or any other level keeps only the step, message and cause.
     * The first two constructors take the target form before the source form.
     */
    protected final MigrationException buildException(ErrorLevel eType, String step, String msg, String sourceForm, String targetForm, String id, Throwable source)
    {
        switch (eType)
        {
            case MAPPING_LEVEL:
                MigrationException exception = new MappingTerminatedException(msg, step, targetForm, sourceForm, source);
                exception.setStackTrace(exception.getStackTrace());
                return exception;
            case ENTRY_LEVEL:
                MigrationException exception2 = new EntryMigrationException(msg, step, targetForm, sourceForm, id, source);
                return exception2;
            case FATAL:
            default:
                MigrationException exception3 = new FatalMigrationException(step, msg, source);
                return exception3;
        }
    }

    protected abstract MigrationException createException(ErrorLevel eType, String msg, String id, Throwable source);

    protected abstract void cleanup();

    /**
     * Does nothing without a context; otherwise defers to Execution.throwIfCancelled.
     */
    public void checkCancelled() throws InterruptedException
    {
        if (context != null)
        {
            context.throwIfCancelled();
        }
    }

    /**
     * The base reset only clears progress; subclasses extend it to clear their own counters.
     */
    public void reset() throws Exception
    {
        progress.setValue(0);
    }

    /**
     * False by default; ReportStep returns true.
     */
    public boolean isEntryBased()
    {
        return false;
    }

    /**
     * Decides how to react to a connection failure given how many retries were already made.
     * Example: with a maximum of 3 and retryCount 1, it waits 30 seconds (none if ex.noWait) and
     * returns RETRY; at retryCount 3 it returns ABORT unless the setting is PROMPT, in which case
     * the user is asked.
     */
    public ErrorAction handleConnectionError(String heading, ServerConnectException ex, int retryCount) throws InterruptedException
    {
        int maxRetryCount = migrationOptions.getConnectErrorRetryCount();
        ErrorAction action = ErrorAction.RETRY;
        int retryWait = (ex.noWait) ? 0 : 30;
        boolean promptAfterRetryMaxReached = migrationOptions.getConnectErrorAction() == ConnectErrorAction.PROMPT;

        // Cancellation is checked first, so a cancelled run throws before any wait or prompt.
        checkCancelled();

        String serverDesc;
        // Identity comparison: any server other than the current source connection is labelled the
        // target.
        if (context.getSourceConnection() == ex.server)
        {
            serverDesc = "Source Server";
        }
        else
        {
            serverDesc = "Target Server";
        }
        switch (action)
        {
            case ABORT:
                return ErrorAction.ABORT;
            case RETRY:
                if (retryCount < maxRetryCount)
                {
                    try
                    {
                        // An interrupted wait is swallowed and still returns RETRY, so
                        // cancellation is seen only at the next call's check.
                        Thread.sleep(1000 * retryWait);
                    }
                    catch(InterruptedException sleepIgnored)
                    {
                    }
                    return ErrorAction.RETRY;
                }
                else if (!promptAfterRetryMaxReached)
                {
                    return ErrorAction.ABORT;
                }
            // Also reached by falling through from RETRY once retries are used up and prompting is
            // configured. A status of -1 on the posted message means abort; any other value falls
            // through to RETRY.
            case PROMPT:
                context.getCurrentTask().messageProperty.setValue(context.getCurrentTask().newMessage(
                        heading,
                        String.format("Connection Error Detected on %s.%n[%s]%n%nHow do you want to proceed?", serverDesc, ex.getMessage()),
                        9));
                if (context.getCurrentTask().messageProperty.getValue().getStatus() == -1)
                {
                    return ErrorAction.ABORT;
                }
            default:
                return ErrorAction.RETRY;
        }
    }

    private String statusToText(int status)
    {
        // Codes without a case here map to "Unknown".
        switch (status)
        {
            case STATUS_CANCELLED:
                return "Cancelled";
            case STATUS_FAILED:
                return "Failed";
            case STATUS_WARNING:
                return "Warning";
            case STATUS_COMPLETE:
                return "Complete";
            case STATUS_IN_PROGRESS:
                return "In Progress";
            case STATUS_READY:
                return "Ready";
            default:
                return "Unknown";
        }
    }

    /**
     * Inner class, so each item belongs to an enclosing step instance; status and message are
     * observable for binding, while order and name are fixed.
     */
    public class StepItem
    {
        public final int order;
        public final String itemName;
        private final StringProperty statusValue = new SimpleStringProperty();
        private final StringProperty messageValue = new SimpleStringProperty();

        protected StepItem(int order, String itemName, String status, String message)
        {
            this.statusValue.setValue(status);
            this.itemName = itemName;
            this.messageValue.setValue(message);
            this.order = order;
        }

        /**
         * Short form for an item not yet started: status "Pending" and an empty message.
         */
        protected StepItem(int order, String itemName)
        {
            this.statusValue.setValue("Pending");
            this.itemName = itemName;
            this.messageValue.setValue("");
            this.order = order;
        }

        /**
         * Read-only views let listeners observe without setting; changes go through setStatus and
         * setMessage.
         */
        public ReadOnlyStringProperty statusProperty()
        {
            return statusValue;
        }

        public void setStatus(String status)
        {
            statusValue.setValue(status);
        }

        public String getStatus()
        {
            return statusValue.getValue();
        }

        public ReadOnlyStringProperty messageProperty()
        {
            return messageValue;
        }

        public void setMessage(String message)
        {
            messageValue.setValue(message);
        }

        public String getMessage()
        {
            return messageValue.getValue();
        }
    }
}
