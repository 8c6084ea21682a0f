/*
 * Holds one run of a migration project, from loading it through its checks and scheduling to
 * running it and shutting it down. The constructor takes the connections and caches from the
 * project, then opens a log and loads the variables. The public runPreExecutionChecks does ordered
 * checks against a ProgressTracker and builds one DmdMigrationStep per form mapping, then
 * schedules or loads the run. execute runs those steps and then always closes the connections,
 * caches and log. The status property and activeTask are the shared state: status moves through
 * the constants below, and activeTask is the channel for cancellation, user prompts and progress.
 * Scheduling is worked out in the target server's time zone by the static calculate methods, and
 * the scheduler uses isDue and hasHigherPriorityThan to pick a run.
 */
package app.execution;

import migration.MigrationServer;
import migration.MigrationTarget;

import migration.keymap.AbstractMappingStep;
import migration.keymap.InitKeyMappingStep;
import migration.keymap.LoadIdMappingStep;
import migration.keymap.LoadKeyMappingStep;
import migration.report.FilteredReport;
import migration.report.ReportFile;
import migration.report.ReportHistory;
import migration.report.SummaryReport;

import app.deletion.MigrationStep2;
import app.deletion.ChildStep;
import app.deletion.DataMigrateStep;
import app.deletion.DeletionCandidateStep;
import app.deletion.DmdMigrationStep;
import app.deletion.TargetDeleteStep;
import app.form.FormCache;
import app.util.AppConstants;

import diagnostics.Logger;

import mapping.AppSettings;
import mapping.ConnectionConfig;
import mapping.DataMappingDefinition;
import mapping.DeleteOption;
import mapping.FieldMapping;
import mapping.Project;
import mapping.ProjectModel;
import mapping.ProjectRef;
import mapping.ProjectVariables;
import mapping.ReferenceFieldMapping;
import mapping.VariableProperty;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Manages the initialisation, scheduling and execution of a project
 */
public class Execution {

    /**
     * Values held by the status property. A new object starts Unloaded and is Initialising during
     * its checks. It then becomes Loaded, Scheduled or Skipped, and Executing while it runs. It
     * ends as Complete, Failed or Cancelled.
     */
    public static final String   UNLOADED_STATUS = "Unloaded";
    public static final String     LOADED_STATUS = "Loaded";
    public static final String  SCHEDULED_STATUS = "Scheduled";
    public static final String  CANCELLED_STATUS = "Cancelled";
    public static final String    SKIPPED_STATUS = "Skipped";
    public static final String  EXECUTING_STATUS = "Executing";
    public static final String INITIALISING_STATUS = "Initialising";
    public static final String     FAILED_STATUS = "Failed";
    public static final String   COMPLETE_STATUS = "Complete";

    /**
     * SHORT date style with LONG time style. LONG time output needs a zone, so this formatter is
     * applied to ZonedDateTime values.
     */
    public static DateTimeFormatter TIMESTAMP_FORMATTER = DateTimeFormatter
            .ofLocalizedDateTime(FormatStyle.SHORT,
                    FormatStyle.LONG);
    
    /**
     * Gives the definition through getSettings (ProjectModel) and the run-time options through
     * getState (AppSettings).
     */
    private final Project project;

    /**
     * The connections and form caches are taken from the project once, in the constructor, and the
     * fields are final.
     */
    private final MigrationServer sourceConnection;
    private final MigrationServer targetConnection;
    private final FormCache sourceCache;
    private final FormCache targetCache;
    /**
     * One parent step for each form mapping that ended up with child steps, in the order
     * prepareSteps visited them. runSteps executes them in this order.
     */
    private final List<DmdMigrationStep> steps;
    /**
     * Built with this object so that it can reach the project and the logger. close releases all
     * of its caches.
     */
    private final IdMappingCaches idMappings;
    /**
     * Transform factories keyed by form mapping. removeTransformFactories closes them one by one
     * as they stop being needed, and reset and close clear them all.
     */
    private final StepCache transformFactories;
    private final ValueSetRegistry valueSetRegistry;
    
    /**
     * Read from the licence once, in the constructor. It does not follow later licence changes.
     */
    public final boolean traceEnabled;

    /**
     * Replaced by a new Logger each time initialise runs, so a reopened run writes to a fresh log.
     */
    private    Logger logger;
    private String logFilePath;

    /**
     * Keyed by variable identifier. initialise overwrites entries with the same key and never
     * clears the map.
     */
    private final Map<String, VariableProperty> variables;

    /**
     * Created lazily by getSourceDmlCache, and closed and set to null in close so that the next
     * access opens a new one.
     */
    private SummaryReport sourceDmlCache;

    /**
     * Created lazily in the same way. execute writes the run record through it just before close
     * disposes of it.
     */
    private ReportFile targetDmlCache;

    private final StringProperty status = new SimpleStringProperty(Execution.UNLOADED_STATUS);
    private final StringProperty statusMessage = new SimpleStringProperty(null);
    private final BooleanProperty ready = new SimpleBooleanProperty();
    /**
     * scheduledTime and latestTime are set together by scheduleNext and cleared together by
     * unschedule. execute sets startTime and finishTime.
     */
    private final ObjectProperty<ZonedDateTime> scheduledTime = new SimpleObjectProperty<>();
    private final ObjectProperty<ZonedDateTime> latestTime = new SimpleObjectProperty<>();
    private final ObjectProperty<ZonedDateTime> finishTime = new SimpleObjectProperty<>();
    private final ObjectProperty<ZonedDateTime> startTime = new SimpleObjectProperty<>();
    /**
     * MEDIUM until runPreExecutionChecks or refresh copies the priority from the project state.
     */
    private final ObjectProperty<AppSettings.Priority> priority = new SimpleObjectProperty<>(AppSettings.Priority.MEDIUM);
    private final StringProperty name = new SimpleStringProperty();
    private final StringProperty displayName = new SimpleStringProperty();
    /**
     * Set by updateIgnoredFlag, and by markDuplicates on another execution. When true, isDue stops
     * treating executionId as a reason to wait.
     */
    private final BooleanProperty ignored = new SimpleBooleanProperty(false);
    /**
     * Filled from the state's getSchDepProject in refresh. isDuplicateRunning, isDuplicateOf and
     * isDue match it against display names.
     */
    private final StringProperty executionId = new SimpleStringProperty(null);

    /**
     * Replaced in the constructor by the target server's zone. isDue uses it to read the current
     * time.
     */
    private TimeZone timeZone = TimeZone.getTimeZone("UTC");

    private ExecutionTask activeTask = null;

    /**
     * Set to true once runPreExecutionChecks gets past its checks without throwing, even when they
     * return false.
     */
    private boolean initialised = false;

    /**
     * Create an execution from a project definition and initialises its log and variables
     */
    public Execution(Project project) throws Exception {
        // The assignment order matters: variables must exist before initialise fills it, and the
        // connections must be read before their caches and time zone.
        this.project = project;
        // Throws if AppSettings has no licence instance, and then no Execution can be built.
        this.traceEnabled = AppSettings.getInstance().getLicence().isTraceEnabled();
        this.variables = new HashMap<>();
        this.sourceConnection = this.project.getSourceServer();
        this.targetConnection = this.project.getTargetServer();
        this.sourceCache = this.sourceConnection.getCache();
        this.targetCache = this.targetConnection.getCache();

        // For scheduling purposes, use the local time zone of the target server
        this.timeZone = this.targetConnection.getTimeZone();
        // These helpers receive a partly built object; at this point logger is still null because
        // initialise has not run yet.
        this.idMappings = new IdMappingCaches(this);
        this.transformFactories = new StepCache(this);
        this.valueSetRegistry = new ValueSetRegistry(this);
        this.steps = new ArrayList<>();
        // Runs last so that the name, log and variables are built from fields that are already
        // set.
        this.initialise();
    }

    public final void initialise() {
        // Also called by reopen and reschedule, so each call gives the run a new unique name and,
        // unless the state fixes a log file, a new log path.
        final AppSettings settings = this.project.getState();
        // The name must be set first, because the default log path below is derived from it.
        this.name.setValue(ExecutionManager.generateUniqueId(this));
        this.displayName.setValue(this.project.getSettings().getName());

        // Create a log file
        String logFilePath = this.project.getState().getExecutionLogFile();

        // A null or empty configured path falls back to a per-run file in the project folder,
        // named after the unique name.
        if ((logFilePath == null) || logFilePath.isEmpty()) {
            logFilePath = Project.getExecutionLogPath(this.project.getProjectFolder(), this.name.getValue());
        }

        this.logFilePath = logFilePath;

        // The third argument is the negation of the overwrite option, so the logger is opened with
        // it true when overwriting is off.
        this.logger = new Logger(logFilePath,
                settings.getExecutionLogLevel(), !settings.isLogOverwriteOption());
        // Sends the project's own logging to this run's logger.
        this.project.switchLog(this.logger, false);

        this.logger.setDebugEnabled(false);

        // Log version of software
        this.logger.log(Logger.LogLevel.INFO, "Tidewater Sync version %s", this.project.getSettings()
                .getAppVersion());
        this.logger.log(Logger.LogLevel.INFO, "Execution of %s version %s", this.project.getSettings()
                .getName(), this.project.getSettings().getVersion());

        // Each variable declared in the definition gets the value stored under its identifier in
        // the state. A missing entry gives null, which is logged as 'null' and kept.
        for (ProjectVariables.Variable v : this.project.getSettings().getDefinition().getVariables()) {
            final String val = this.project.getState().getVariables().get(v.getIdentifier());
            this.logger.log(Logger.LogLevel.INFO, "Set Variable %s to value '%s'", v.getIdentifier(), val);
            this.variables.put(v.getIdentifier(), new VariableProperty(v, val));
        }
    }

    /**
     * Wraps the project in a new property on each call. Nothing else holds that property, so
     * listeners on it never fire.
     */
    public ReadOnlyObjectProperty<Project> projectProperty() {
        return new SimpleObjectProperty<>(this.project);
    }

    public Project getProject() {
        return this.project;
    }

    public String getName() {
        return this.name.getValue();
    }

    public ReadOnlyStringProperty nameProperty() {
        return this.name;
    }

    public String getDisplayName() {
        return this.displayName.getValue();
    }

    public ReadOnlyStringProperty displayNameProperty() {
        return this.displayName;
    }

    /**
     * Same value as getName: the unique id made in initialise, not the display name.
     */
    public String getIdentifier() {
        return getName();
    }

    public MigrationServer getSourceServer() {
        return getSourceConnection();
    }

    public MigrationServer getTargetServer() {
        return getTargetConnection();
    }

    public MigrationServer getSourceConnection() {
        return this.sourceConnection;
    }

    public MigrationServer getTargetConnection() {
        return this.targetConnection;
    }

    public FormCache getSourceCache() {
        return this.sourceCache;
    }

    public FormCache getTargetCache() {
        return this.targetCache;
    }

    /**
     * Returns the live map that initialise fills, not a copy.
     */
    public Map<String, VariableProperty> getVariables() {
        return this.variables;
    }

    /**
     * Opens a new FilteredReport on each call, unlike the source and target DML caches, which are
     * kept.
     */
    public FilteredReport getDmdCache(final String dmdIdentifier) throws Exception {
        return new FilteredReport(this.project,
                this.name.getValue(), dmdIdentifier);
    }

    public SummaryReport getSourceDmlCache() throws Exception {
        if (this.sourceDmlCache == null) {
            this.sourceDmlCache = new SummaryReport(this.project,
                    this.name.getValue());
        }
        return this.sourceDmlCache;
    }

    public ReportFile getTargetDmlCache() throws Exception {
        if (this.targetDmlCache == null) {
            this.targetDmlCache = new ReportFile(this.project,
                    this.name.getValue());
        }
        return this.targetDmlCache;
    }

    public IdMappingCaches getIdMappings() {
        return this.idMappings;
    }

    public StepCache getTransformFactories() {
        return this.transformFactories;
    }

    /**
     * Despite the name, this returns the value set registry.
     */
    public ValueSetRegistry getRecordCache() {
        return this.valueSetRegistry;
    }

    /**
     * A null argument is ignored. Removal goes through List.remove(Object), so it matches by
     * equals against the parent steps.
     */
    public void removeStep(final ChildStep step) {
        if (step != null) {
            this.steps.remove(step);
        }
    }

    public Logger getLogger() {
        return this.logger;
    }

    public String getLogFilePath() {
        return this.logFilePath;
    }

    /**
     * Does nothing when no task is active. The task is cancelled with false, and throwIfCancelled
     * then reports it as aborted through isAborted.
     */
    public void abort(final String msg) {
        if (this.activeTask != null) {
            this.logger.info(msg);
            this.activeTask.progressModel.setHeadline(msg);
            this.activeTask.cancel(false);
        }
    }

    /**
     * Differs from abort in that it calls requestCancel instead of cancel, so isAborted can tell
     * the two outcomes apart.
     */
    public void cancel(final String msg) {
        if (this.activeTask != null) {
            this.logger.info(msg);
            this.activeTask.progressModel.setHeadline(msg);
            this.activeTask.requestCancel(false);
        }
    }

    /**
     * Removes ONLY transformation factories that are NOT required any further in execution
     *
     * @param currentDMD the current data mapping definition being processed
     */
    private void removeTransformFactories(final DataMappingDefinition currentDMD) {
        // currentDMD must be in this list. If it is not, indexOf returns -1 and subList(0, -1)
        // throws IndexOutOfBoundsException.
        final List<DataMappingDefinition> dmdList = this.project.getSettings().getFormMappings();

        // Only the mappings before the current one are looked at. For mappings [A, B, C] with C
        // current, A and B are checked and C's own factory is kept.
        for (DataMappingDefinition dmd : dmdList.subList(0, dmdList.indexOf(currentDMD))) {
            // The factory is closed only when releaseCacheIfUnused reports that the id-mapping
            // cache was released for that earlier mapping.
            if (this.idMappings.releaseCacheIfUnused(this.project.getSettings(), currentDMD, dmd)) {
                this.transformFactories.removeAndClose(dmd);

                if (this.logger.isDetailEnabled()) {
                    this.logger.log(Logger.LogLevel.DETAIL, "Removing Transform Factory %s",
                            dmd.getIdentifier());
                }
            }
        }
    }

    /**
     * Closes the source and target connections and resets the application setting on an external target
     */
    public void close() {
        // The outer try exists so that the finally block always ends the log and closes both DML
        // caches, even if a disconnect throws.
        try {
            this.logger.log("Closing Execution Task...",
                    Logger.LogLevel.DETAIL);

            // Each release has its own try, so a failure closing the id mappings still lets the
            // transform factories be cleared.
            try {
                this.idMappings.closeAll();
            } catch (Exception ex) {
                this.logger.logException("Error while closing id mappings cache", ex);
            }

            try {
                this.transformFactories.clear();
            } catch (Exception ex) {
                this.logger.logException("Error while closing transform factory", ex);
            }

            // Restore the application setting
            if (this.targetConnection.isConnected() && this.targetConnection.isExternal()) {
                // Reverses the applyApplicationScope call made in checkApplicationSetting. It
                // applies only to a connected external target.
                try {
                    ((MigrationTarget) this.targetConnection).resetApplication();
                }
                catch (Exception ex) {
                    // The failure is reported through the active task's detail line and not
                    // thrown. execute calls close before clearing activeTask, so the task is still
                    // there at this point.
                    this.activeTask.progressModel.setDetail(
                            String.format(
                                    "Failed to reset the application on the target server for user %s to its original value%n%s",
                                    this.project.getSettings().getTarget().getUserName(), ex.getMessage()));
                }
            }
            // Both servers are disconnected, so after execute a run must go through the
            // initialisation path again before it can reach a server.
            this.sourceConnection.disconnect();
            this.targetConnection.disconnect();
            // The transform factories are cleared a second time here, after the disconnects.
            this.valueSetRegistry.clearFactories();
            this.transformFactories.clear();
        }
        finally {
            // The marker is written last, just before the logger is closed.
            this.logger.log("--END OF LOG--", Logger.LogLevel.INFO);

            if (this.logger != null) {
                this.logger.close();
            }

            // Each DML cache is closed and set to null so that a later getter opens a new file.
            if (this.sourceDmlCache != null) {
                this.sourceDmlCache.close();
                this.sourceDmlCache = null;
            }

            if (this.targetDmlCache != null) {
                this.targetDmlCache.close();
                this.targetDmlCache = null;
            }
        }
    }

    public ReadOnlyStringProperty statusProperty() {
        return this.status;
    }

    public ReadOnlyStringProperty statusMessageProperty() {
        return this.statusMessage;
    }

    /**
     * These three return new, unbound properties holding the current setting. They do not update
     * if the project changes.
     */
    public ReadOnlyStringProperty executionNameProperty() {
        return new SimpleStringProperty(this.project.getSettings()
                .getName());
    }

    public ReadOnlyStringProperty targetServerProperty() {
        return new SimpleStringProperty(this.project.getSettings()
                .getTarget().getSourceName());
    }

    public ReadOnlyStringProperty sourceServerProperty() {
        return new SimpleStringProperty(this.project.getSettings()
                .getSource().getSourceName());
    }

    public ReadOnlyObjectProperty<ZonedDateTime> scheduledTimeProperty() {
        return this.scheduledTime;
    }

    public ReadOnlyObjectProperty<ZonedDateTime> latestTimeProperty() {
        return this.latestTime;
    }

    public ZonedDateTime getLatestTime() {
        return this.latestTime.getValue();
    }

    public ReadOnlyObjectProperty<ZonedDateTime> finishTimeProperty() {
        return this.finishTime;
    }

    public ReadOnlyObjectProperty<AppSettings.Priority> priorityProperty() {
        return this.priority;
    }

    public ReadOnlyStringProperty executionIdProperty() {
        return this.executionId;
    }

    public String getStatus() {
        return this.status.getValue();
    }

    /**
     * Initialises the execution and, if requested, schedules it once initialisation has completed
     */
    public void runPreExecutionChecks(ScheduledTask task, ProgressTracker pList, boolean scheduleOnCompletion) throws Exception {
        // The try covers setting the task, so an error anywhere is reported as a failed
        // initialisation.
        try {
            // Must be set before the checks run, because throwIfCancelled, the user prompts and
            // logInfo all go through activeTask.
            activeTask = task;
            priority.setValue(project.getState().getPriority());
            // Marks the run as Initialising; isInitialising separately looks at the active task's
            // type.
            status.setValue(INITIALISING_STATUS);

            // On a false result the task is cleared and the status stays Initialising.
            if (runPreExecutionChecks(task, pList)) {
                if (scheduleOnCompletion) {
                    // scheduleNext returns null when the state's latest date and time have already
                    // passed, which leads to the Skipped branch.
                    if (scheduleNext() != null) {
                        updateIgnoredFlag();
                        logInfo(String.format("Initialisation has completed and Execution is scheduled for %s",
                                scheduledTime.getValue().format(TIMESTAMP_FORMATTER)));
                        // logInfo above has to run before this line, because it writes to the
                        // active task.
                        activeTask = null;
                        // The status is Loaded while addExecution registers the run and turns to
                        // Scheduled only afterwards, so the manager first sees a Loaded execution.
                        status.setValue(Execution.LOADED_STATUS);
                        ExecutionManager.getInstance().addExecution(this);
                        status.setValue(SCHEDULED_STATUS);
                    }
                    else {
                        // A skipped run is still registered with the manager, so it shows up with
                        // Skipped status.
                        logInfo(String.format(
                                "WARNING: Initialisation has completed, however the latest execution time [%s] has passed, therefore execution of this project will be skipped",
                                formatTimestamp(latestTime.getValue())));
                        logWarning("Project is not scheduled for execution");
                        status.setValue(SKIPPED_STATUS);
                        ExecutionManager.getInstance().addExecution(this);
                        activeTask = null;
                    }
                }
                else {
                    // A run that is only loaded has no scheduled time; reschedule has to be called
                    // for it to run.
                    logInfo(String.format(
                            "Initialisation has completed. Execution is loaded. Initiate scheduling/execution of this project manually."));
                    status.setValue(Execution.LOADED_STATUS);
                    ExecutionManager.getInstance().addExecution(this);
                    activeTask = null;
                }
            } else {
                activeTask = null;
            }
            
            // Not reached when an exception leaves the try, so a failed or cancelled
            // initialisation leaves the flag false.
            initialised = true;
        }
        catch (InterruptedException interrupted) {
            // The InterruptedException comes from throwIfCancelled. isAborted tells an abort apart
            // from a cancel, and in either case the exception is not rethrown.
            String msg = activeTask != null && activeTask.isAborted() ? "Initialisation Aborted" : "Initialisation Cancelled";
            pList.cancelCurrent(msg);
            this.logger.log(msg, Logger.LogLevel.INFO);
            status.setValue(Execution.CANCELLED_STATUS);
            activeTask = null;
        }
        catch (Exception ex) {
            // Other failures are logged, mark progress as finished at 1.0, set Failed and are
            // rethrown wrapped. logError runs before activeTask is cleared because it needs the
            // task.
            final String msg = String.format("Initialisation Failed:%n%s", ex.getMessage());
            this.logError(msg, ex);
            pList.reportProgress(1.0d, msg);
            status.setValue(Execution.FAILED_STATUS);
            activeTask = null;
            throw new Exception(msg, ex);
        }
    }

    /**
     * Runs the execution steps against the target
     */
    public boolean execute(FormLoadTask task, ProgressTracker pList) throws Exception {
        try {
            // Replacing the initialisation task with the load task makes isExecuting true and
            // sends cancellation checks to this task.
            activeTask = task;

            status.setValue(EXECUTING_STATUS);
            // Start and finish times are read in the target server's zone, the same zone used for
            // scheduling.
            startTime.setValue(ZonedDateTime.now(targetConnection.getTimeZone().toZoneId()));
            // runSteps returns true or throws. If it returns false, this returns without marking
            // duplicates, and the finally block still runs.
            if (!runSteps(task, pList)) {
                return false;
            }
            // Runs only after all steps succeed. It clears the wait on other executions whose
            // executionId names this run.
            markDuplicates();
            status.setValue(COMPLETE_STATUS);
            finishTime.setValue(ZonedDateTime.now(targetConnection.getTimeZone().toZoneId()));
            logInfo(String.format("Execution Finished at %s.", finishTime.getValue().format(TIMESTAMP_FORMATTER)));
        }
        catch (InterruptedException interrupted) {
            // A cancelled run records its finish time and status and returns false instead of
            // throwing.
            String msg = activeTask != null && activeTask.isAborted() ? "Execution Aborted" : "Execution Cancelled";
            pList.cancelCurrent(msg);
            this.logger.log(msg, Logger.LogLevel.INFO);
            finishTime.setValue(ZonedDateTime.now(targetConnection.getTimeZone().toZoneId()));
            status.setValue(Execution.CANCELLED_STATUS);
            return false;
        }
        catch (Exception ex) {
            // The message is logged and also shown on the task's detail line before being rethrown
            // wrapped.
            final String msg = String.format("Execution Failed:%n%s", ex.getMessage());
            this.logger.logException(msg, ex);
            this.logError(msg, ex);
            finishTime.setValue(ZonedDateTime.now(targetConnection.getTimeZone().toZoneId()));
            status.setValue(Execution.FAILED_STATUS);
            
            throw new Exception(msg, ex);
        }
        finally {
            // The history entry is added later on the JavaFX application thread, because
            // ReportHistory is updated from the UI side.
            Execution activeExecution = this;
            Platform.runLater(() -> ReportHistory.getInstance().addEntry(activeExecution));
            
            try
            {     
                // Any failure to write the run record is swallowed, so close still runs.
                this.getTargetDmlCache().writeExecution(this);
            }
            catch (Exception ex2) {
                // Failure to record the execution is ignored
            }
            
            // execute always ends by closing the connections, caches and log, whether it succeeds,
            // is cancelled or fails.
            this.close();
            activeTask = null;
        }
        
        return true;
    }

    /**
     * Runs the initialisation steps carried out prior to execution
     */
    private boolean runPreExecutionChecks(ScheduledTask task, ProgressTracker pList) throws Exception {
        // Each check below completes, skips or fails exactly one tracker item, so the order of
        // these calls must match the items added here. prepareSteps handles one item per form
        // mapping.
        addInitialisationSteps(pList);
        // Called after the items are added, so progress counts against the full list.
        pList.restart();

        // Connect to source server
        initialiseSourceConnection(pList);

        // Connect to target server
        initialiseTargetConnection(pList);

        // Check for any warnings for the target server
        if (!checkTargetWarnings(pList)) {
            return false;
        }

        if (!checkApplicationSetting(pList)) {
            return false;
        }

        initialiseSourceCache(pList);
        initialiseTargetCache(pList);

        // Checks that the local time is within the business hours
        checkBusinessHours(pList);

        // Filled by prepareSteps when mappings with missing targets are removed, then given to
        // checkMissingTargets for the user to confirm.
        List<ConnectionConfig> removedMissingTargetMappingList = new ArrayList<>();

        // Build the migration steps for each form mapping
        if (!prepareSteps(pList, removedMissingTargetMappingList)) {
            return false;
        }

        // The confirmation is skipped when removal is switched off. In that case prepareSteps
        // never calls removeUnreferenced and the list stays empty.
        if (!checkMissingTargets(pList,
                !project.getState().isRemoveMissingTargetMappings(),
                removedMissingTargetMappingList)) {
            return false;
        }

        if (!checkUnmappedTargetFields(pList)) {
            return false;
        }

        if (!checkMissingTargetFields(pList)) {
            return false;
        }

        if (!checkReferenceMappings(pList)) {
            return false;
        }
        
        return true;
    }

    /**
     * The type of the active task decides this: a FormLoadTask means the run is executing, a
     * ScheduledTask means it is initialising.
     */
    public boolean isExecuting() {
        return activeTask != null && activeTask instanceof FormLoadTask;
    }
    
    public boolean isInitialising() {
        return activeTask != null && activeTask instanceof ScheduledTask;
    }
    
    /**
     * A run counts as finished only when no task is attached and the status is one of the four end
     * states.
     */
    public boolean isFinished() {
        return activeTask == null &&
               (status.getValue() == CANCELLED_STATUS ||
                status.getValue() == COMPLETE_STATUS ||
                status.getValue() == FAILED_STATUS ||
                status.getValue() == SKIPPED_STATUS);
    }
    
    /**
     * Complete counts as active here, so a finished successful run is both active and finished.
     */
    public Boolean isActive() {
        return status.getValue() == COMPLETE_STATUS ||
               status.getValue() == EXECUTING_STATUS ||
               status.getValue() == SCHEDULED_STATUS;
    }

    public Boolean isPending() {
        return status.getValue() == SCHEDULED_STATUS ||
               status.getValue() == LOADED_STATUS;
    }

    public Boolean isScheduled() {
        return status.getValue() == SCHEDULED_STATUS;
    }
    
    public Boolean isLoaded() {
        return status.getValue() == LOADED_STATUS;
    }

    /**
     * Looks through every execution the manager holds, including this one, for one whose
     * executionId names this display name and which is not ignored.
     */
    public boolean isDuplicateRunning() {
        for (Execution other : ExecutionManager.getInstance().executionList()) {
            if (Objects.equals(other.executionId.getValue(), this.displayName.getValue()) &&
                !other.ignored.getValue()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Clears the steps and the factories of this execution
     */
    protected void reset() {
        // Drops the built steps and the factories. The connections and caches stay open.
        this.steps.clear();
        this.valueSetRegistry.clearFactories();
        this.transformFactories.clear();
    }

    public void refresh() throws Exception {
        // Copies priority and executionId from the current project state, but does not recompute
        // the ignored flag.
        this.priority.setValue(this.project.getState().getPriority());
        this.executionId.setValue(this.project.getState().getSchDepProject());

        // Only a run that is already scheduled gets new times. If scheduleNext returns null, the
        // previous times stay as they were.
        if (isScheduled()) { 
            scheduleNext();
        }
    }
    
    /**
     * Re-opens a finished execution if required and schedules it again. Returns false if the
     * execution cannot be started.
     */
    public boolean reschedule() throws Exception {
        // Set only when the run had finished. It means the log, name and steps must be rebuilt
        // before the run can start again.
        boolean requiresReopen = false;
        
        // A finished run and a scheduled run both drop to Loaded, so isStartable below accepts
        // them. Unloaded, Initialising and Executing runs fall through and false is returned.
        if (isFinished()) {
            // Re-open the execution ready for execution
            this.status.set(LOADED_STATUS);
            requiresReopen = true;
        }
        else if (isScheduled()) {
            // Unschedule
            this.status.set(LOADED_STATUS);
        }
        
        if (this.isStartable()) {
            // The result of scheduleNext is not checked. isDue still checks the latest window
            // before the run starts.
            this.scheduleNext();
            this.updateIgnoredFlag();
            
            if (requiresReopen) {
                // Gives the run a new name and log, and each step is then reset so it can run
                // again.
                this.initialise();
    
                for(MigrationStep2 step : steps) {
                    step.reset();
                }
            }
    
            this.status.set(SCHEDULED_STATUS);
            return true;
        }
        
        // Else this execution was not in a 'startable' state
        return false;
    }
    
    public void reopen() throws Exception {
        // For a finished run, the log and name are rebuilt and the steps reset. Any other status
        // is just set to Loaded, and the scheduled times are left as they were.
        if (isFinished()) {
            // Re-open the execution ready for execution
            this.initialise();

            for(MigrationStep2 step : steps) {
                step.reset();
            }

            this.status.set(LOADED_STATUS);
        }
        
        this.status.set(LOADED_STATUS);
    }
    
    /**
     * Asks the user whether execution may continue without the mappings that have missing targets
     */
    private boolean confirmMissingTargets(final List<ConnectionConfig> removedMappings) throws Exception {
        // The listing is capped at 10 entries. With 13 removed mappings, the first 10 are listed
        // and then '[3] more...' is added.
        final StringBuilder str = new StringBuilder(500);
        str.append("No target exists on the target server for the following mappings:\n\n");

        for (int i = 0; (i < removedMappings.size()) && (i < 10); i++) {
            final ConnectionConfig removedMapping = removedMappings.get(i);

            // Entries of any other type add no line but still count toward the 10 shown.
            if (removedMapping instanceof DataMappingDefinition) {
                str.append(String.format("    Form Mapping: %s\n",
                        ((DataMappingDefinition) removedMapping).getIdentifier()));
            }
            else if (removedMapping instanceof FieldMapping) {
                str.append(String.format("    Field Mapping : %s->%s\n",
                        ((FieldMapping) removedMapping)
                                .getSource().getDataMappingDefinition().getIdentifier(),
                        ((FieldMapping) removedMapping).getTargetField()));
            }
        }

        if (removedMappings.size() > 10) {
            str.append(
                    String.format("[%d] more...\n", removedMappings.size() - 10));
        }

        str.append("\n Execution can continue, but these mappings will be ignored.\nDo you want to continue?");
        // The answer is read from the status of the message in messageProperty right after it is
        // set. A status of -1 means the user declined.
        activeTask.messageProperty.setValue(activeTask.newMessage("Mappings with Missing Targets Detected",
                str.toString(), 6));

        switch (activeTask.messageProperty.getValue().getStatus()) {
            case -1:
                return false;

            default:
                return true;
        }
    }

    /**
     * Registers all the execution initialisation steps that will be carried out
     *
     * @param pList
     */
    private void addInitialisationSteps(final ProgressTracker pList) {
        // These seven fixed items come in the order of the checks before prepareSteps in
        // runPreExecutionChecks.
        pList.addItem("Connect Source");
        pList.addItem("Connect Target");
        pList.addItem("Target Server Validation");
        pList.addItem("Set Application Scope");
        pList.addItem("Create Source Cache");
        pList.addItem("Create Target Cache");
        pList.addItem("Business Hours Validation");

        // One item for each form mapping. prepareSteps completes one item per mapping it handles.
        for (DataMappingDefinition d : this.project.getSettings().getFormMappings()) {
            pList.addItem("   Initialise: " + d.getIdentifier());
        }

        // The last four items line up with the four checks that follow prepareSteps.
        pList.addItem("Missing Mapped Targets Validation");
        pList.addItem("Unmapped Target Validation");
        pList.addItem("Field Comparison Validation");
        pList.addItem("Reference Mapping Usage Validation");
    }

    private void addStepNames(final ProgressTracker pList) {
        // Add an item for the form mapping of each step
        DataMappingDefinition dmd = null;
        // Adds one item for each parent step, in the order runSteps runs them. runSteps moves to
        // the next item each time the form mapping changes.
        for (MigrationStep2 s : this.steps) {
            pList.addItem(s.getDefinition().getIdentifier());
        }
    }

    /**
     * Initialise connection with source server
     */
    private void initialiseSourceConnection(final ProgressTracker pList) throws Exception {
        // Each initialisation stage checks for cancellation first, so a cancel takes effect
        // between stages.
        this.throwIfCancelled();
        
        // Initialise connection to the source server
        if (!this.sourceConnection.isConnected()) {
            // An existing connection is reused; only a disconnected source is connected, using the
            // project's source settings.
            try {
                this.logger.log("Initialising Source Connection...", Logger.LogLevel.DETAIL);
                this.sourceConnection.connect(this.project.getSettings().getSource());
            }
            catch (Exception ex) {
                final String msg = String.format("Failed to connect to Source Server%n%s", ex.getMessage());
                pList.failCurrent(msg);
                throw new Exception(msg, ex);
            }
        }
        else {
            this.logger.log("Source Connection is already initialised", Logger.LogLevel.DETAIL);
        }

        // Retrieval on the source connection is switched off unless the project's difference count
        // is exactly 3. Nothing here switches it back on.
        if (this.project.getDifferenceCount() != 3) {
            this.sourceConnection.shouldRetrieve(false);
        }

        // The tracker item is completed whether the connection was new or reused.
        pList.completeCurrentItem();
    }

    /**
     * Initialise connection with target server
     */
    private void initialiseTargetConnection(final ProgressTracker pList) throws Exception {
        this.throwIfCancelled();
        
        // Initialise connection to the target server
        if (!this.targetConnection.isConnected()) {
            try {
                this.logger.log("Initialising Target Connection...", Logger.LogLevel.DETAIL);
                this.targetConnection.connect(this.project.getSettings().getTarget());
            }
            catch (Exception ex) {
                final String msg = String.format("Failed to connect to Target Server%n%s", ex.getMessage());
                pList.failCurrent(msg);
                throw new Exception(msg, ex);
            }
        }
        else {
            this.logger.log("Target Connection is already initialised", Logger.LogLevel.DETAIL);
        }

        pList.completeCurrentItem();
    }

    /**
     * Check for any warnings on the target server
     */
    private boolean checkTargetWarnings(final ProgressTracker pList) throws Exception {
        // Always returns true. Cancelling leaves through the InterruptedException from
        // throwIfCancelled.
        this.throwIfCancelled();
        boolean retry = true;

        // The loop keeps prompting until the server reports no warning or the user chooses to
        // ignore it. There is no limit on retries.
        while (retry) {
            // The text from getVersion is treated as a warning; an empty string means there is
            // nothing to report.
            final String warnMsg = targetConnection.getVersion();

            // Each pass that finds a warning adds it to the tracker again, so retries can repeat
            // the same warning.
            if (!warnMsg.isEmpty()) {
                pList.addWarning(warnMsg);
                this.activeTask.messageProperty.setValue(activeTask.newMessage(
                        "Execution Initiaisation: Target Server Warning",
                        String.format("%s\n\nHow do you want to proceed?", warnMsg),
                        11));

                // Status -1 aborts, 2 ignores the warning, and any other value retries the check.
                final int result = this.activeTask.messageProperty.getValue().getStatus();

                switch (result) {
                    // abort cancels the task, then throwIfCancelled throws if the task reports
                    // itself cancelled. The break only matters if it does not throw.
                    case -1:
                        final String msg = String.format("User cancelled following Target Server Warning");
                        pList.cancelCurrent(msg);
                        this.abort("User cancelled");
                        this.throwIfCancelled();
                        break;

                    // Ignoring keeps a record of the overridden warning and leaves the loop.
                    case 2: // Ignore
                        pList.addWarning(String.format("Overridden Warning%n%s", warnMsg));
                        retry = false;
                        break;

                    default: // Retry
                        break;
                }
            }
            else {
                retry = false;
            }
        }

        pList.completeCurrentItem();
        return true;
    }

    private boolean checkApplicationSetting(final ProgressTracker pList) throws Exception {
        this.throwIfCancelled();
        // The state gives the scope and target options; the definition gives the target user name
        // shown in the warning.
        final AppSettings     projectSettings = project.getState();
        final ProjectModel projectDefinition = project.getSettings();

        // Only a scope other than '{default}' on an external target needs the warning and the
        // preference change. Otherwise the tracker item is skipped.
        if (!projectSettings.getApplicationScope().equals("{default}")
            && this.targetConnection.isExternal()) {
            final String warnMsg = String.format(
                "Note that the User Preferences 'Application' setting is shared between all " +
                "sessions for the '%s' user.\n Therfore ANY sessions opened for this user " +
                "during execution will use the '%s' Application.\n\nYou are advised to ensure " +
                "that no other users are connecting with the '%s' user id during execution.",
                projectDefinition.getTarget().getUserName(),
                projectSettings.getApplicationScope(),
                projectDefinition.getTarget().getUserName());
            pList.addWarning(warnMsg);

            // Type 6 prompt; a -1 answer aborts, and any other answer goes on to apply the scope.
            this.activeTask.messageProperty.setValue(activeTask.newMessage(
                    "Target Server Warning - Application Setting",
                    String.format("%s\n\nDo you want to continue with Execution?", warnMsg),
                    6));

            final int result = this.activeTask.messageProperty.getValue().getStatus();

            switch (result) {
                case -1:
                    final String msg = String.format("User Cancelled following Application Settings warning");
                    pList.cancelCurrent(msg);
                    this.abort("User Cancelled");
                    this.throwIfCancelled();
                    break;

                default:
                    // Ok
                    break;
            }

            // Sleep is inside this try, so an interruption during the pause is wrapped and
            // reported as a failure, not a cancellation.
            try {
                // Set the user's Application preference on the target server
                if (this.targetConnection.isExternal()) {
                    // The two-second pause happens only when applyApplicationScope returns true.
                    // close undoes the change through resetApplication.
                    if (((MigrationTarget) this.targetConnection)
                            .applyApplicationScope(projectSettings.getApplicationScope())) {
                        // Pause briefly after the setting was changed
                        Thread.sleep(2000);
                    }
                }
            }
            catch (Exception ex) {
                final String msg = String.format("Failed to set Target Server application%n%s", ex.getMessage());
                pList.failCurrent(msg);
                throw new Exception(msg, ex);
            }
            pList.completeCurrentItem();
        }
        else {
            // Skip this step
            pList.skipItem("Does not apply");
        }

        return true;
    }

    /**
     * Initialise the source object cache
     */
    private void initialiseSourceCache(final ProgressTracker pList) throws Exception {
        this.throwIfCancelled();
        
        try {
            // A cache that is already loaded is reused. Otherwise it is loaded from the source
            // settings, with false as the second argument.
            if (!this.sourceCache.isLoaded()) {
                this.logger.log("Initialising Source Server Object Cache...", Logger.LogLevel.DETAIL);
                this.sourceCache.connect(this.project.getSettings().getSource(), false);
            }
            else {
                this.logger.log("Source Server Object Cache is already initialised", Logger.LogLevel.DETAIL);
            }
        }
        catch (Exception ex) {
            final String msg = String.format("Failed to initialise Source Server Object Cache%n%s", ex.getMessage());
            pList.failCurrent(msg);
            throw new Exception(msg, ex);
        }
        pList.completeCurrentItem();
    }

    /**
     * Initialise the target object cache
     */
    private void initialiseTargetCache(final ProgressTracker pList) throws Exception {
        this.throwIfCancelled();
        
        try {
            // The same reuse rule applies to the target cache, loaded from the target settings.
            if (!this.targetCache.isLoaded()) {
                this.logger.log("Initialising Target Server Object Cache...", Logger.LogLevel.DETAIL);

                this.targetCache.connect(this.project.getSettings().getTarget(), false);
            }
            else {
                this.logger.log("Target Server Object Cache is already initialised", Logger.LogLevel.DETAIL);
            }
        }
        catch (Exception ex) {
            final String msg = String.format("Failed to initialise Target Server Object Cache%n%s", ex.getMessage());
            pList.failCurrent(msg);
            throw new Exception(msg, ex);
        }
        pList.completeCurrentItem();
    }

    /**
     * Confirms that we are in working hours...
     */
    private void checkBusinessHours(final ProgressTracker pList) throws Exception {
        try {
            // Any exception from the business hours check fails the tracker item and ends
            // initialisation wrapped as a failure. No cancellation check is made first.
            this.project.getSettings().checkBusinessHours();
        }
        catch (Exception ex) {
            final String msg = String.format("Business hours check failed %n%s", ex.getMessage());
            pList.failCurrent(msg);
            throw new Exception(msg, ex);
        }

        pList.completeCurrentItem();
    }

    /**
     * Creates the migration steps for each form mapping and collects the mappings with missing targets
     */
    private boolean prepareSteps(final ProgressTracker pList, final List<ConnectionConfig> removedMissingTargetMappingList) throws Exception {
        // Mappings are read from copyFormMappings, so removeUnreferenced can change the project's
        // mappings while this loop runs.
        final ProjectModel   projectDef = this.project.getSettings();
        final AppSettings projectSettings = this.project.getState();

        // Identify valid objects
        for (DataMappingDefinition d : projectDef.copyFormMappings()) {
            // The step variables are reset for each mapping; only the ones this mapping needs are
            // filled.
            AbstractMappingStep kStep      = null;
            DeletionCandidateStep delIStep = null;
            TargetDeleteStep delStep       = null;
            DataMigrateStep mStep          = null;
            final List<ChildStep> childSteps = new ArrayList<>();

            try {
                this.throwIfCancelled();
                // Read once, so every decision for this mapping uses the same value.
                final boolean enabled = d.isEnabled();
                // True when a key mapping step must be built, either because the mapping is
                // enabled or because an enabled reference mapping points at it.
                boolean keyMappingCacheRequred = false;

                if (!enabled) {
                    // Check any referencing form mappings to see if they are enabled. If so then we still need to load the mapping table
                    final List<ProjectRef> rList = new ArrayList<>();

                    // Collects the places where the disabled mapping is used into rList, so they
                    // can be checked for enabled reference mappings.
                    projectDef.validate(d, "", rList, true);

                    // The first ReferenceFieldMapping whose own source mapping is enabled is
                    // enough to need the key mapping step.
                    for (ProjectRef ref : rList) {
                        if ((ref.project instanceof ReferenceFieldMapping) && ((ReferenceFieldMapping) ref.project)
                                .getSource().getDataMappingDefinition().isEnabled()) {
                            keyMappingCacheRequred = true;
                            break;
                        }
                    }
                } else {
                    // When removal is on, removeUnreferenced may remove parts of this mapping and
                    // add them to the shared list. A warning is added for each mapping where that
                    // happens.
                    if (projectSettings.isRemoveMissingTargetMappings() &&
                            projectDef.removeUnreferenced(d, true, removedMissingTargetMappingList)) {
                        pList.addWarning("Missing target objects will be ignored");
                    }

                    // An enabled mapping always needs its key mapping step, unless the mapping
                    // itself was removed.
                    keyMappingCacheRequred = true;
                }

                // The parent is built for every mapping but is kept only if it ends up with child
                // steps.
                final DmdMigrationStep parentStep = new DmdMigrationStep(this, d);

                // Ensure that the relevant steps are listed
                if (!removedMissingTargetMappingList.contains(d)) {
                    // The whole block is skipped when the mapping itself was removed for a missing
                    // target; contains matches by equals.
                    if (enabled) {
                        mStep = new DataMigrateStep(parentStep);
                    }

                    if (keyMappingCacheRequred) {
                        // The key mapping mode picks the step type. Mappings mode reads rows
                        // limited by MAX_ROWS.
                        switch (d.getKeyMappingMode()) {
                            case Mappings:
                                kStep = new LoadKeyMappingStep(parentStep, AppConstants.MAX_ROWS);
                                break;

                            case RecordID:
                                kStep = new LoadIdMappingStep(parentStep);
                                break;

                            case Derived:
                                kStep = new InitKeyMappingStep(parentStep);
                                break;

                            // Any other mode gives no key step, so a disabled mapping in that mode
                            // ends with no children and is dropped.
                            default:
                                kStep = null;
                                break;
                        }
                    }

                    // Deletion needs a delete option other than NONE and a target server type of 0
                    // or 1. The candidate step reads the entry map of the migrate step built
                    // above.
                    if (enabled) {
                        // Deletion steps are only created for the server types 0 and 1
                        if (d.getDeleteOptions().getDeleteOption() != DeleteOption.DeleteType.NONE
                                && (targetConnection.getServerType() == 0 || targetConnection.getServerType() == 1)) {
                            // The delete step is built from the candidate step's record count and
                            // candidate list, so the pair is always made together.
                            delIStep = new DeletionCandidateStep(parentStep, mStep.getEntryMap());
                            delStep = new TargetDeleteStep(parentStep,
                                    delIStep.getTargetRecordCount(), delIStep.getDeletionCandidates());
                        } else {
                            delIStep = null;
                            delStep = null;
                        }
                    }

                    // The key step always comes first, so key mappings are loaded before any
                    // migrate or delete step uses them.
                    if (kStep != null) {
                        childSteps.add(kStep);
                    }

                    if (enabled) {
                        if ((delIStep != null) &&
                                (delStep != null)) {
                            // With BEFORE_MIGRATION timing the order is candidates, delete,
                            // migrate; otherwise migrate comes before the two deletion steps.
                            if (d.getDeleteOptions().getTiming() == DeleteOption.DeleteTiming.BEFORE_MIGRATION) {
                                childSteps.add(delIStep);
                                childSteps.add(delStep);
                                childSteps.add(mStep);
                            } else {
                                childSteps.add(mStep);
                                childSteps.add(delIStep);
                                childSteps.add(delStep);
                            }
                        } else {
                            // Only a migration step is required, deletion steps were not required
                            childSteps.add(mStep);
                        }
                    }

                    // The tracker item for this mapping is completed with a note saying whether it
                    // is enabled, disabled with only a key mapping step, or fully disabled.
                    if (enabled) {
                        pList.completeCurrentItem();
                    } else if (keyMappingCacheRequred) {
                        pList.completeItem("disabled [Key Mapping Cache initialised]", false);
                    } else {
                        pList.completeItem("disabled", false);
                    }
                } else {
                    // A mapping removed for a missing target completes its item with that note and
                    // the second argument true, and no steps are built for it.
                    pList.completeItem("Will be ignored, missing target form", true);
                }

                // Steps only get added if they have executable steps
                if (!childSteps.isEmpty()) {
                    // For example, an enabled mapping in Mappings mode with deletion after
                    // migration gets [LoadKeyMappingStep, DataMigrateStep, DeletionCandidateStep,
                    // TargetDeleteStep].
                    parentStep.setSteps(childSteps);
                    this.steps.add(parentStep);
                }
            }
            catch (InterruptedException interruption) {
                // Rethrow interruptions...
                throw interruption;
            }
            catch (Exception ex) {
                // Failures mark this mapping's tracker item and stop all later mappings.
                // Interruptions are rethrown above without marking, so the caller reports them as
                // cancellations.
                pList.failCurrent(ex.getMessage());
                throw ex;
            }
        }

        // Always true; errors and cancellation leave through exceptions.
        return true;
    }

    private boolean checkMissingTargets(final ProgressTracker pList,
                                        final boolean skipCheck, final List<ConnectionConfig> removedMissingTargetMappingList) throws Exception {
        this.throwIfCancelled();
        
        // Follows the initial object verification and confirms the ignoring of mappings with missing targe
        if (skipCheck) {
            // The item is skipped when removal is switched off, because no mappings can have been
            // removed in that case.
            pList.skipItem("Does not Apply");
        } else {

            // An empty list means nothing was removed, so the item completes without asking the
            // user.
            if (!removedMissingTargetMappingList.isEmpty()) {
                // Provide user with opportunity to cancel...
                if (!this.confirmMissingTargets(removedMissingTargetMappingList)) {
                    pList.cancelCurrent("User cancelled following detection of mappings with missing targets");
                    this.abort("User cancelled");
                    this.throwIfCancelled();
                } else {
                    pList.completeItem("User confirmed that mappings with missing targets can be ignored", true);
                }
            } else {
                pList.completeCurrentItem();
            }
        }
        return true;
    }

    /**
     * Checks for any unmapped target fields
     */
    private boolean checkUnmappedTargetFields(final ProgressTracker pList) throws Exception {
        this.throwIfCancelled();
        
        // The check runs only when the state enables it; otherwise the tracker item is skipped.
        if (this.project.getState().isUnmappedTargetFieldCheck()) {
            // An empty report means no unmapped target fields; the two numeric arguments are
            // passed to the report as they are.
            final String report = this.project.getSettings().unmappedTargetFieldsReport(5, 3);

            if (!report.isEmpty()) {
                this.activeTask.messageProperty.setValue(activeTask.newMessage(
                        "Unmapped Target Fields Detected", report, 6));

                // Any answer other than -1 lets initialisation go on, and the item records that
                // the user overrode the warning.
                if (this.activeTask.messageProperty.getValue().getStatus() == -1) {
                    pList.cancelCurrent("User cancelled following detection of unmapped fields...");
                    this.abort("User cancelled");
                    this.throwIfCancelled();
                } else {
                    pList.completeItem("Unmapped Target Fields Warning has been overridden by user.", true);
                }
            } else {
                pList.completeCurrentItem();
            }
        } else {
            pList.skipItem("Does not Apply");
        }

        return true;
    }

    /**
     * Checks for any missing target fields
     */
    private boolean checkMissingTargetFields(final ProgressTracker pList) throws Exception {
        this.throwIfCancelled();
        
        // Controlled by its own state flag. The report comes from missingSourceFieldsReport, and
        // an empty report completes the item.
        if (this.project.getState().isMissingTargetFieldCheck()) {
            final String report = this.project.getSettings().missingSourceFieldsReport(5, 3);

            if (!report.isEmpty()) {
                this.activeTask.messageProperty.setValue(this.activeTask.newMessage(
                        "Missing Target Fields Detected", report, 6));

                if (this.activeTask.messageProperty.getValue().getStatus() == -1) {
                    pList.cancelCurrent("User cancelled following failure of missing fields check...");
                    this.abort("User cancelled");
                    this.throwIfCancelled();
                } else {
                    pList.completeItem("Missing Target Fields Warning has been overridden by user.", true);
                }
            } else {
                pList.completeCurrentItem();
            }
        } else {
            pList.skipItem("Does not Apply");
        }

        return true;
    }

    /**
     * Checks for any reference mappings that have usage restrictions
     */
    private boolean checkReferenceMappings(final ProgressTracker pList) throws Exception {
        this.throwIfCancelled();
        
        // Unlike the two field checks, this one has no state flag and runs on every
        // initialisation.
        final String warningStr = this.project.getSettings().keyMappingWarnings(10);

        // An empty warning string completes the item; otherwise the user must confirm or cancel.
        if (!warningStr.isEmpty()) {
            this.activeTask.messageProperty.setValue(activeTask.newMessage(
                    "Reference Mapping Restrictions Detected", warningStr, 6));

            if (this.activeTask.messageProperty.getValue().getStatus() == -1) {
                pList.cancelCurrent("User cancelled following Reference Mapping Restrictions Warning...");
                this.abort("User cancelled");
                this.throwIfCancelled();
            } else {
                pList.completeItem("Reference Mapping Restrictions Warning has been overridden by user.", true);
            }
        } else {
            pList.completeCurrentItem();
        }

        return true;
    }

    /**
     * Throws an InterruptedException if the active task has been cancelled
     */
    public void throwIfCancelled() throws InterruptedException {
        // isCancelled is false when no task is active, so this does nothing outside initialisation
        // or execution.
        if (this.isCancelled()) {
            String msg;
            
            // The message names the phase from the task type and tells an abort from a cancel with
            // isAborted.
            if (activeTask instanceof ScheduledTask) {
                msg = activeTask.isAborted() ? "Initialisation has been Aborted" : "Initialisation has been Cancelled";
            }
            else {
                msg = activeTask.isAborted() ? "Execution has been Aborted" : "Execution has been Cancelled";                
            }

            // The message is put on the task's detail line before the exception is thrown, so the
            // UI shows why the run stopped.
            activeTask.progressModel.setDetail(msg);
            throw new InterruptedException(msg);
        }
    }
    
    /**
     * Checks the task for cancellation
     */
    public boolean isCancelled() {
        // False when no task is attached, even if the last task was cancelled.
        return activeTask != null && activeTask.isCancelled();
    }

    public Boolean isReady() {
        return this.ready.getValue();
    }

    public ZonedDateTime getScheduledTime() {
        return this.scheduledTime.getValue();
    }

    public static String formatTimestamp(ZonedDateTime timestamp) {
        // A null timestamp gives an empty string, so unset schedule or finish times show as blank.
        if (timestamp != null) {
            return timestamp.format(TIMESTAMP_FORMATTER);
        }

        return "";
    }
    
    public String getScheduledTimeString() {
        return formatTimestamp(this.scheduledTime.getValue());
    }
    
    public String getFinishTimeString() {
        return formatTimestamp(this.finishTime.getValue());
    }
    
    public String getStartTimeString() {
        return formatTimestamp(this.startTime.getValue());        
    }
    
    public String getLatestTimeString() {
        return formatTimestamp(this.latestTime.getValue());
    }
    
    public AppSettings.Priority getPriority() {
        return this.priority.getValue();
    }
    
    /**
     * Only Loaded or Scheduled runs can be started. equals is used here, so a string equal to a
     * constant also matches.
     */
    public boolean isStartable() {
        return status.getValue().equals(SCHEDULED_STATUS) || 
               status.getValue().equals(LOADED_STATUS);
    }
    
    public boolean isDue() {
        // A run whose executionId is set and which is not ignored never becomes due.
        // markDuplicates on the named run sets ignored and lifts this wait.
        if (this.executionId.getValue() != null &&
                !this.ignored.getValue()) {
            return false;
        }

        // Only a scheduled run can be due. Loaded, Skipped and finished runs are never due.
        if (!status.getValue().equals(SCHEDULED_STATUS)) {
            return false;
        }

        // The current time is read in the target server's zone, the same zone as the scheduled
        // time.
        final ZonedDateTime now = ZonedDateTime.now(this.timeZone.toZoneId());

        // A run without a scheduled time, or whose time is still ahead, is not due yet.
        if ((this.scheduledTime.getValue() == null) || this.scheduledTime.getValue().isAfter(now)) {
            return false;
        }
        
        // Check that it will not exceed the latest time...
        LocalDate latestScheduleDate = this.project.getState().getSchLatestDate();
        LocalTime latestScheduleTime = this.project.getState().getSchLatestTime();
        // A latest time with no latest date is checked against a date resolved from the scheduled
        // date. Without a latest time there is no upper limit.
        if (latestScheduleTime != null) {
            if (latestScheduleDate == null) {
                latestScheduleDate = AppConstants.nextAvailableDate(this.scheduledTime.getValue().toLocalDate(), latestScheduleTime, this.timeZone); 
            }
            
            // Compared as local date-times. A latest time of 18:00 on the resolved date with a
            // current time of 18:05 that day makes the run not due.
            if (latestScheduleDate.atTime(latestScheduleTime).isBefore(now.toLocalDateTime())) {
                return false;
            }
        }

        return true;
    }
    
    /**
     * Returns true if this execution is due and should run before the given execution, based on
     * priority and then on scheduled time
     */
    public boolean hasHigherPriorityThan(Execution scheduledExecution) {
        // A run that is not due never wins, whatever its priority.
        if (!isDue()) {
            return false;
        }

        // A lower priority ordinal wins. With this run at ordinal 1 and the other at ordinal 2,
        // this returns true.
        if (scheduledExecution.getPriority().ordinal() < this.getPriority().ordinal()) 
        {
            return false;
        }

        if (scheduledExecution.getPriority().ordinal() > this.getPriority().ordinal()) 
        {
            return true;
        }

        // With equal priorities the earlier scheduled time wins. Equal times return false, and
        // both scheduled times must be set.
        return (scheduledExecution.getScheduledTime().isAfter(this.getScheduledTime()));
    }
    
    
    /**
     * Runs each of the migration steps in turn
     */
    public boolean runSteps(FormLoadTask task, ProgressTracker pList) throws Exception {
        try {
            // Also set by execute. Setting it here covers callers that run the steps directly.
            status.setValue(EXECUTING_STATUS);
            // The start time is logged in the target server's zone.
            final TimeZone tz = this.project.getTargetServer().getTimeZone();
            logInfo(String.format("Execution Started at %s.", ZonedDateTime.now(tz.toZoneId()).format(TIMESTAMP_FORMATTER)));

            // Adds the per-mapping items before the loop moves through them.
            addStepNames(pList);
            DataMappingDefinition currentDMD = null; // Track if we have changed form so that only transform factories not used in future steps are removed
            
            // Each step first releases factories that no later mapping needs, then runs.
            for (final DmdMigrationStep step : this.steps) {

                // Remove any transform factories that can be removed
                this.removeTransformFactories(step.getDefinition());
                
                // Identity comparison. A new mapping restarts the tracker on the first step, or
                // completes the previous mapping's item on later steps.
                if (currentDMD != step.getDefinition()) {
                    if (currentDMD == null) {
                        pList.restart();                        
                    } else {
                        pList.completeCurrentItem();
                    }
                    currentDMD  = step.getDefinition();
                }

                // Any exception from a step ends the loop, so later steps do not run.
                step.execute();
            }

            // Completes the item for the last mapping. With no steps, this completes whatever item
            // is current.
            pList.completeCurrentItem();

            return true;
        }
        catch (InterruptedException ex) {
            // Rethrow interruptions...
            throw ex;
        }
        catch (Exception ex) {
            // A null exception message is replaced with the exception's class name, so the failure
            // text is never empty.
            pList.failCurrent(String.format("Failed due to Error\n%s", ex.getMessage() == null ? ex.getClass().getName() : ex.getMessage()));
            throw ex;
        }
    }
    
    /**
     * Schedules the execution by calculating the planned and latest execution date/time for once this object has been prepared for execution
     *
     * @return
     * @throws Exception
     */
    private ZonedDateTime scheduleNext() throws Exception {
        // Both times are worked out in the target server's zone. The latest time is derived from
        // the next time, so it is computed first.
        final ZonedDateTime nextTime = calculateNextExecution(this.project.getTargetServer().getTimeZone(), this.project.getState());

        // A null next time leaves both properties as they were and is passed back so the caller
        // can skip the run.
        if (nextTime != null) {
            this.latestTime.setValue(
                    calculateLatestExecution(this.project.getTargetServer().getTimeZone(), this.project.getState(),nextTime));
            this.scheduledTime.setValue(nextTime);

            return nextTime;
        }

        return null;
    }
    
    private void updateIgnoredFlag() {
        // Example: an empty executionId sets ignored to true, and any non-empty id sets it to
        // false. A null id leaves the flag as it is.
        if (this.executionId.getValue() != null) {
            this.ignored.setValue(this.executionId.getValue().isEmpty());
        }
    }

    public List<DmdMigrationStep> getSteps() {
        return this.steps;
    }

    /**
     * Sends a signal to interrupt the current execution task
     */
    public void interrupt() {
        if (this.activeTask != null) {
            // Passes true where abort passes false, so the task is asked to interrupt its running
            // thread.
            this.activeTask.cancel(true);
        }
    }

    @Override
    public String toString() {
        return this.displayName.getValue();
    }
    
    public String getDescription() {
        return String.format("%s [%s]", this.getDisplayName(), this.getName());
    }

    public boolean isPastLatestTime() throws Exception {
        // With no latest time set, a run is never past it.
        if (this.latestTime.getValue() == null) {
            return false;
        }

        // Read in the target server's zone, so the comparison with latestTime uses the same zone.
        final ZonedDateTime now = ZonedDateTime.now(this.project.getTargetServer().getTimeZone().toZoneId());

        return this.latestTime.getValue().isBefore(now);
    }

    public void skip() {
        // latestTime must be set before calling this, because the log message formats it.
        this.status.setValue(Execution.SKIPPED_STATUS);

        this.logger.info(
                String.format(
                    "The last execution date/time for this execution [%s] has now passed, therefore the execution has been skipped and will not run.",
                    this.latestTime.getValue().format(TIMESTAMP_FORMATTER)));
    }

    /**
     * Returns the task used to track current execution progress
     */
    public ExecutionTask getCurrentTask() {
        return this.activeTask;
    }
    
    /**
     * Returns the current task if it is an execution task, otherwise null
     */
    public FormLoadTask getCurrentExecution() {
        // Returns null during initialisation, when the active task is a ScheduledTask.
        return this.activeTask instanceof FormLoadTask ? (FormLoadTask)this.activeTask : null;
    }

    public void logInfo(final String msg) {
        // Writes only to the task headline, not to the log file, and needs an active task.
        activeTask.progressModel.setHeadline(msg);
    }

    public void logWarning(final String msg) {
        // This warning and the one from logWarn both go to the log, but this one replaces the
        // task's detail line where logWarn adds to its warning list.
        this.logger.log(msg, Logger.LogLevel.WARNING);
        activeTask.progressModel.setDetail(String.format("WARNING: %s", msg));
    }

    public void completeProgress() {
        activeTask.progressModel.clearDetail();
    }

    public void logError(final String msg, Exception ex) {
        this.logger.logException(msg, ex);
        activeTask.progressModel.setDetail(String.format("ERROR: %s", msg));
    }

    public void updateProgress(Double progress, String msg) {
        // The only progress helper that checks for a missing task; without one the update is
        // dropped.
        if (activeTask != null) {
            activeTask.progressModel.reportProgress(progress, msg);
        }
    }

    public void logWarn(final String msg) {
        this.logger.log(msg, Logger.LogLevel.WARNING);
        activeTask.progressModel.addWarning(msg);
    }

    public void logFailure(final String msg) {
        this.logger.log(msg, Logger.LogLevel.ERROR);
        activeTask.progressModel.addError(msg);
    }

    public void unschedule() {
       // Only a scheduled run is unscheduled, and both schedule times are cleared so the run no
       // longer counts as due.
       if (this.status.getValue() == Execution.SCHEDULED_STATUS) {
           this.status.setValue(Execution.LOADED_STATUS);
           this.scheduledTime.setValue(null);
           this.latestTime.setValue(null);
       }
    }

    public void unload() {
        this.status.setValue(Execution.UNLOADED_STATUS);
    }
    
    public boolean isInitialised() {
        return this.initialised;
    }
    
    private boolean isDuplicateOf(Execution e1) {
        // True when this run is not ignored and its executionId equals e1's display name.
        return !this.ignored.getValue() && e1.getDisplayName().equals(this.executionId.getValue());
    }

    private void markDuplicates() {
        // Every managed run waiting on this one is marked ignored, which lets isDue treat it as
        // free to run.
        for (Execution other : ExecutionManager.getInstance().executionList()) {
            if (other.isDuplicateOf(this)) {
                other.ignored.setValue(true);
            }
        }
    }

    public static String toDisplayTimestamp(String executionTimestamp) {
        try {
            String suffix = "";
            String datepart;
            
            // Anything past FILE_TIMESTAMP_LENGTH is kept as a suffix and appended to the
            // reformatted date unchanged.
            if (executionTimestamp.length() > AppConstants.FILE_TIMESTAMP_LENGTH) {
                datepart = executionTimestamp.substring(0, AppConstants.FILE_TIMESTAMP_LENGTH);
                suffix = executionTimestamp.substring(AppConstants.FILE_TIMESTAMP_LENGTH);
            }
            else {
                datepart = executionTimestamp;
            }
            
            // The stored form is parsed as a Date and turned into a local date-time in the system
            // default zone.
            Date d = AppConstants.FILE_TIMESTAMP_FORMAT.parse(datepart);
            LocalDateTime date = d.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();              
            
            return String.format("%s%s", AppConstants.LOG_DATETIME_FORMATTER.format(date), suffix);
        }
        catch (Exception ex) {
            // A value that does not parse, including null, is returned as it was given.
            return executionTimestamp;
        }
    }
    
    public static String toStoredTimestamp(String executionTimestampDisplayValue) {
        try {
            String suffix = "";
            // The inverse of toDisplayTimestamp: the part before the first ' [' is parsed as the
            // display date, and the second split part, if any, becomes the suffix.
            String[] parts = executionTimestampDisplayValue.split(" \\[");
            String datepart = parts[0];

            if (parts.length > 1) {
                suffix = " [" + parts[1];
            }

            // Parsed with LOG_DATETIME_FORMATTER and reformatted with FILE_TIMESTAMP_FORMAT, both
            // in the system default zone, so a round trip gives back the stored form.
            final TemporalAccessor parsed = AppConstants.LOG_DATETIME_FORMATTER.parse(datepart);
            final LocalDateTime date = LocalDateTime.from(parsed);
            
            return String.format("%s%s", AppConstants.FILE_TIMESTAMP_FORMAT.format(Date.from(date.atZone(ZoneId.systemDefault()).toInstant())), suffix);
        }
        catch (Exception ex) {
            // Text that does not parse is returned unchanged.
            return executionTimestampDisplayValue;
        }
    }
    
    public ExecutionCounts countSteps() {
        // Each parent step adds its own totals into one shared counter object.
        final ExecutionCounts counts = new ExecutionCounts();
        
        for (DmdMigrationStep step : steps) {
            step.applyTo(counts);
        }
    
        return counts;
    }

    /**
     * An inner class, so every instance belongs to an Execution. Counters start at zero and only
     * the add methods change them.
     */
    public class ExecutionCounts {
        int inserts = 0;
        int updates = 0;
        int deletes = 0;
        int merges = 0;
        int creates = 0;
        int matches = 0;
        int ignores = 0;
        int failures = 0;
        int skips = 0;

        public void addInserts(int count) {
            this.inserts += count;
        }

        public int getInserts() {
            return this.inserts;
        }

        public void addUpdates(int count) {
            this.updates += count;
        }

        public int getUpdates() {
            return this.updates;
        }

        public void addDeletes(int count) {
            this.deletes += count;
        }

        public int getDeletes() {
            return this.deletes;
        }

        public void addCreates(int count) {
            this.creates += count;
        }

        public int getCreates() {
            return this.creates;
        }

        public void addMerges(int count) {
            this.merges += count;
        }

        public int getMerges() {
            return this.merges;
        }

        public void addSkips(int count) {
            this.skips += count;
        }

        public int getSkips() {
            return this.skips;
        }

        public void addMatches(int count) {
            this.matches += count;
        }

        public int getMatches() {
            return this.matches;
        }

        public void addIgnores(int count) {
            this.ignores += count;
        }

        public int getIgnores() {
            return this.ignores;
        }

        public void addFailures(int count) {
            this.failures += count;
        }

        public int getFailures() {
            return this.failures;
        }
        
        public boolean hasChanges() {
            // True when any counter is positive. This includes matches, ignores, failures and
            // skips, not just writes to the target.
            return this.inserts > 0 ||
                   this.updates > 0 ||
                   this.creates > 0 ||
                   this.deletes > 0 ||
                   this.merges > 0 || 
                   this.matches > 0 ||    
                   this.ignores > 0 ||
                   this.failures > 0 ||  
                   this.skips > 0;                   
        }
    }
    
    
    /**
     * Calculates the scheduled time for the batch execution. Returns null if the current time is after any specified latest execution time.
     * Time(s) are always based on TARGET server timezone
     * @throws Exception
     */
    public static ZonedDateTime calculateNextExecution(TimeZone targetTimezone, AppSettings settings) throws Exception {
        // Stays null for schedule types other than ASAP and SPECIFICTIME, and for SPECIFICTIME
        // without an earliest time.
        ZonedDateTime nextExecDT = null;
        final ZonedDateTime now = ZonedDateTime.now(targetTimezone.toZoneId());
        
        // Set the scheduled time based on the scheduling requirements...
        switch (settings.getScheduleType()) {
            // Run straight away...
            case ASAP:
                // ASAP uses the current time in the target zone.
                nextExecDT =  now;
                break;

            // Specified start time
            case SPECIFICTIME:
                // The earliest date may be null; if so, the next available date for the earliest
                // time is used.
                LocalDate scheduledDate = settings.getSchEarliestDate();
                final LocalTime scheduledTime = settings.getSchEarliestTime();
                
                // Without an earliest time, no time is produced and the run is not scheduled.
                if (scheduledTime != null) {
                    if (scheduledDate == null) {
                        scheduledDate = AppConstants.nextAvailableDate(null, scheduledTime, targetTimezone);
                    }
                    
                    // The local date and time are taken as being in the target server's zone.
                    nextExecDT = scheduledDate.atTime(scheduledTime).atZone(targetTimezone.toZoneId());
                }
                break;

            // No initial time
            default:
                break;
        }

        // Check that we are still within any specified schedule window
        final LocalDate latestScheduleDate = settings.getSchLatestDate();
        // The window check below needs both a latest date and a latest time. A latest time alone
        // is checked later by isDue.
        final LocalTime latestScheduleTime = settings.getSchLatestTime();
        
        if (latestScheduleDate != null && latestScheduleTime != null) {
            // If the latest date-time is already earlier than now, the result is null, whatever
            // the schedule type.
            if (latestScheduleDate.atTime(latestScheduleTime).isBefore(now.toLocalDateTime())) {
                nextExecDT = null;
            }
        }
        
        return nextExecDT;
    }
    
    public static ZonedDateTime calculateLatestExecution(TimeZone targetTimezone, AppSettings settings, ZonedDateTime nextExecutionTime) throws Exception {
        // Used when no next time is given, so the latest time is measured from now.
        final ZonedDateTime now = ZonedDateTime.now(targetTimezone.toZoneId());
        
        if (nextExecutionTime == null) {
            nextExecutionTime = now;
        }
        
        LocalDate latestScheduleDate = settings.getSchLatestDate();
        final LocalTime latestScheduleTime = settings.getSchLatestTime();

        // Without a latest time there is no latest execution, and null is returned.
        if (latestScheduleTime != null) {
            // With no latest date, the date is resolved from the next execution's date and the
            // latest time.
            if (latestScheduleDate == null) {
                latestScheduleDate = AppConstants.nextAvailableDate(nextExecutionTime.toLocalDate(), latestScheduleTime, targetTimezone);
            }

            // Built in the target server's zone, matching the zone of the next execution time.
            final ZonedDateTime dt = ZonedDateTime.of(latestScheduleDate, latestScheduleTime, targetTimezone.toZoneId()); 

            // If no explicit date has been set for the latest execution and this is before the next, it is assumed to be the next day 
            if (settings.getSchLatestDate() == null && dt.isBefore(nextExecutionTime)) {
                // Example: next run at 22:00 with a latest time of 02:00 and no date. If the
                // resolved date gives 02:00 on the same day, that is before 22:00, so one day is
                // added.
                return dt.plusDays(1);
            }

            return dt;
        }

        return null;
    }
}
