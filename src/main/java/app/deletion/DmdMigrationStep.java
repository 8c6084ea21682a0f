/*
 * Runs one data mapping definition as a step made up of child steps, and tracks its progress and
 * an integer result code. setSteps must run before execute, because it fills the step list and
 * picks out the data-migration and target-delete steps. Later, finishSuccess and applyTo read
 * results from those two steps. execute runs every child in list order, reports a summary when it
 * succeeds, and always ends in cleanup, which cleans up each child and closes the lazily fetched
 * FilteredReport.
 */
package app.deletion;

import app.execution.Execution;
import diagnostics.Logger;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ReadOnlyIntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import mapping.DataMappingDefinition;
import migration.error.MigrationException;
import migration.report.FilteredReport;

import java.util.Collections;
import java.util.List;

/*
 * Migration of a single data mapping definition through its child steps
 */
public class DmdMigrationStep extends MigrationStep2 {

    /**
     * Starts as the shared immutable empty list, so before setSteps runs, looping methods do
     * nothing and getWeight returns 0.
     */
    List<ChildStep> steps = Collections.EMPTY_LIST;

    DataMigrateStep dataStep = null;
    TargetDeleteStep fileStep = null;

    /**
     * 0 until a status method runs: 1 in progress, 2 complete, -1 failed, -2 aborted, -3
     * cancelled, -4 failed with a message.
     */
    protected final IntegerProperty resultCode = new SimpleIntegerProperty();

    private FilteredReport logger = null;  // create as required

    public DmdMigrationStep(Execution execution, DataMappingDefinition dmd) throws Exception {
        super(execution, StepType.DMD_MIGRATION, dmd);
    }

    // Assign the child steps and locate the data and file steps among them
    public void setSteps(List<ChildStep> steps) {
        // Compares by identity, so only the shared empty-list constant counts, not just any empty
        // list. The rescan below still runs either way.
        if (steps != Collections.EMPTY_LIST) {
            // The empty list keeps the steps already assigned
            this.steps = steps;
        }
        // Cleared before the scan so that a step from an earlier assignment is not kept. If two
        // steps share a type, the later one in the list wins.
        dataStep = null;
        fileStep = null;
        for (ChildStep step : this.steps) {
            if (step instanceof DataMigrateStep) {
                dataStep = (DataMigrateStep) step;
            }
            if (step instanceof TargetDeleteStep) {
                fileStep = (TargetDeleteStep) step;
            }
        }
    }

    // Execution
    // ==========================================================

    @Override
    public boolean execute() throws Exception {
        try {
            getLogger().log(Logger.LogLevel.INFO, "%s: Started", definition.getIdentifier()); // mark activity

            // Complete all child steps
            for (ChildStep step : this.steps) {
                // An exception from a child stops the loop and skips finishSuccess. The finally
                // block still runs cleanup.
                step.execute();
            }
            getLogger().log(Logger.LogLevel.INFO, "%s: Finished", definition.getIdentifier());

            // Success (rather than aborted)
            finishSuccess();
            return true;
        } finally {
            cleanup();
        }
    }

    /**
     * Sums the child weights. For example, weights 3 and 1 give 4, which is the divisor used by
     * computeWeightedProgress.
     */
    @Override
    public double getWeight() {
        double effort = 0f;
        for (ChildStep step : steps) {
            effort += step.getWeight();
        }
        return effort;
    }

    @Override
    protected MigrationException createException(MigrationException.ErrorLevel eType, String msg, String id, Throwable source) {
        return buildException(eType, getStepName(),
                msg, definition.getSourceForm(), definition.getTargetForm(), id, source);
    }

    @Override
    public String getStepName() {
        return definition.getIdentifier();
    }


    @Override
    protected void cleanup() {
        // make sure any child steps are cleaned up
        for (ChildStep step : steps) {
            step.cleanup();
        }
        // Close any external files
        if (logger != null) {
            logger.close();
            // Setting the field to null makes getLogger2 fetch the report from the context cache
            // again the next time it is needed.
            logger = null;
        }
    }

    @Override
    public void reset() throws Exception {
        super.reset();
        if (logger != null) {
            logger.close();
            logger = null;
        }
        for (ChildStep step : steps) {
            step.reset();
        }
    }


    /**
     * Averages child progress weighted by child weight. For example, weights 3 and 1 with progress
     * 1.0 and 0.5 give (3 + 0.5) / 4 = 0.875.
     */
    private double computeWeightedProgress() {
        double total = 0f;
        for (ChildStep step : steps) {
            total += (step.getWeight() * step.getProgress());
        }
        return total / getWeight();
    }

    // Progress information
    // =====================================================

    public void reportProgress(String msg) {
        // Recomputes progress from the children on each call, so the value tracks the latest child
        // progress rather than adding to an earlier value.
        progress.setValue(computeWeightedProgress());
        context.updateProgress(progress.getValue(), null);
        if (msg != null) {
            context.logInfo(msg);
            getLogger().write(String.format("%s: %s", definition.getIdentifier(), msg), Logger.LogLevel.INFO);
        }
    }

    public void reportStatus(String msg) {
        context.updateProgress(progress.getValue(), msg);
    }

    private void finishSuccess() {
        progress.setValue(1.0);

        // Add the file deletion statistics to migration
        if (fileStep != null && fileStep.getCandidateCount() > 0) {
            // Adds the file-deletion summary only when at least one candidate was found. With no
            // data step, that part is an empty string.
            context.getCurrentExecution().getProgressModel().reportProgress(progress.getValue(),
                    String.format("%s %s", dataStep != null ? dataStep.getReportSummary() : "", fileStep.buildSummary()));
        } else {
            // With neither a data step nor file candidates, the status reads "No Changes Made".
            context.getCurrentExecution().getProgressModel().reportProgress(progress.getValue(), dataStep != null ? dataStep.getReportSummary() : "No Changes Made");
        }

    }


    // Result status (may be accessed as a property)
    // =======================================================

    public int getResultCode() {
        return resultCode.get();
    }

    public ReadOnlyIntegerProperty resultCodeProperty() {
        return resultCode;
    }

    public void failWith(String errorMsg) {
        context.logError(errorMsg, null);
        resultCode.set(-1);
        cleanup();
    }

    public void cancelWith(String msg) {
        context.updateProgress(1d, msg);
        resultCode.set(-3);
        cleanup();
    }

    public void failWithMessage(String msg) {
        context.updateProgress(1d, msg);
        context.logWarn(msg);
        resultCode.set(-4);
        cleanup();
    }

    /**
     * Unlike the other terminal status setters, this one does not call cleanup or update progress.
     */
    public void abortWith(String msg) {
        context.logWarn(msg);
        resultCode.set(-2);
    }

    public void completeWith(String statusMsg) {
        context.updateProgress(Double.valueOf(1d), statusMsg);
        resultCode.set(2);
        cleanup();
    }

    public void markInProgress(String statusMsg) {
        // The progress reset to 0 is sent only on the first start, while the code is still 0.
        // Later calls only set the code to 1.
        if (resultCode.get() == 0) {
            context.updateProgress(Double.valueOf(0d), statusMsg);
        }
        resultCode.set(1);
    }


    // Internal logging & reporting
    // ============================================================

    protected void logMessage(String msg) {
        context.logWarning(msg);
    }

    protected void finishProgress() {
        context.completeProgress();
    }


    // Aggregation of summary information
    // =====================================================

    // Apply the specific results from this dmd to the global execution counters

    public void applyTo(Execution.ExecutionCounts es) {

        // Add the data migration statistics
        if (dataStep != null) {
            dataStep.fillReport(es);
        }

        if (fileStep != null) {
            // The target step's deleted count is added to the execution counts through addSkips.
            es.addSkips(fileStep.getDeletedCount());
        }
    }

    // Access the detailed log for this specific migration
    // =====================================================

    public FilteredReport getLogger2() throws Exception {
        // The report is fetched from the context only on first use, keyed by the definition
        // identifier.
        if (logger == null) {
            logger = context.getDmdCache(definition.getIdentifier());
        }
        return logger;
    }


}
