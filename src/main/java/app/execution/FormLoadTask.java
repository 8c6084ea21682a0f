/*
 * Loads a form in the background by running the Execution on a daemon thread and packaging the
 * outcome in FormResult objects. startTask builds the task, starts its thread and returns it at
 * once. The thread then runs call, which hands this task and its tracker to execution.execute, and
 * that method's return value becomes the task's value. While the load runs, reportProgress sends
 * each step to both the logger and the tracker.
 */
package app.execution;

import java.util.List;

import diagnostics.Logger;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.ObservableList;

/**
 * Task for running the execution in a background thread.
 */
public class FormLoadTask extends ExecutionTask {

    public final SimpleObjectProperty<FormResult> resultProperty = new SimpleObjectProperty<>();    
    
    
    /**
     * Starts the task in a daemon thread
     * 
     * @return new task for the execution
     * @throws Exception if task cannot start
     */
    public static FormLoadTask startTask(Execution execution, ProgressTracker progressTracker) throws Exception {
        FormLoadTask task = new FormLoadTask(execution, progressTracker);
        Thread th;
        th = new Thread(task);
        // A daemon thread does not keep the JVM running if the application exits while a load is
        // still going.
        th.setDaemon(true);
        th.start();
        return task;
    }

    public FormLoadTask(Execution execution, ProgressTracker progressTracker) throws Exception {
        super(execution, progressTracker);
    }

    public ProgressTracker getProgressModel() {
        return progressModel;
    }

    public void reportProgress(String msg, Double progress) {
        logger.log(msg, Logger.LogLevel.INFO);
        progressModel.reportProgress(progress, msg);
    }

    @Override
    protected Object call() throws Exception {
        return execution.execute(this, progressModel);
    }
    
    
    /**
     * FormResult is an inner class, so results must be created through a task instance such as
     * this one.
     */
    public FormResult newResult(String formName, List<String> fieldColumnNames, ObservableList<DataRow> rows) {
        return new FormResult(formName, fieldColumnNames, rows);
    }    

    /**
     * Result of a completed form load task
     */
    public class FormResult {
        public final ObservableList<DataRow> rows;
        public final String formName;
        public final List<String> fieldColumnNames;
        private boolean loaded = false;
        private Exception error = null;

        public FormResult(String formName, List<String> fieldColumnNames, ObservableList<DataRow> rows) {
            this.formName = formName;
            this.rows = rows;
            this.fieldColumnNames = fieldColumnNames;
        }

        public void markLoaded() {
            loaded = true;
        }

        public void markFailed(Exception ex) {
            loaded = false;
            error = ex;
        }

        public boolean isSuccessful() {
            // Both checks are needed because markLoaded leaves any earlier error in place. For
            // example, after markFailed(ex) and then markLoaded(), loaded is true but error is
            // still ex. This method then returns false while hasError returns true.
            return loaded && error == null;
        }

        public Exception getError() {
            return error;
        }

        public boolean hasError() {
            return error != null;
        }
    }


}
