package app.execution;

import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;

import app.util.AppConstants;

/**
 * Manages a list of executions and runs a background scheduler that starts the
 * due scheduled execution with the highest priority, checking again at least
 * once a minute.<br/>
 * The progress and task properties of a started execution are updated on the JavaFX thread.<br/>
 *
 */
public class ExecutionManager {

    private final ObservableList<Execution> executions;
    private static ExecutionManager instance = null;
    /** Thread running the scheduler */
    public final Thread schedulerThread;
    /** Currently running execution */
    private ObjectProperty<Execution> currentExecution;
    /** Progress of current execution */
    private final ObjectProperty<ProgressTracker> progress;
    /** Running task of current execution */
    private final ObjectProperty<FormLoadTask> currentTask;

    /**
     * The listener is kept in a field so that removeExecution can detach the same instance that
     * addExecution attached.
     */
    ChangeListener<String> statusListener = (observable, oldValue, newValue) -> onStatusChanged(observable, oldValue, newValue);
    /**
     * Constructor
     */
    private ExecutionManager() {
        // Iterating a synchronized list requires holding its lock by hand, which is why the
        // methods below synchronize on executions.
        executions = FXCollections.synchronizedObservableList(FXCollections.<Execution>observableArrayList());
        currentExecution = new SimpleObjectProperty<>(null);
        progress = new SimpleObjectProperty<>(new ProgressTracker());
        currentTask = new SimpleObjectProperty<>(null);
        schedulerThread = startScheduler();
    }

    public static ExecutionManager getInstance() {
        if (instance == null) {
            instance = new ExecutionManager();
        }
        return instance;
    }

    public boolean addExecution(Execution execution) {
        synchronized (executions) {
            if (executions.contains(execution)) {
                return false;
            }
            // Newest executions go to the front. An execution that is already present, by equals,
            // is rejected and gets no second listener.
            executions.add(0, execution);
            execution.statusProperty().addListener(statusListener);
            return true;
        }
    }

    public boolean removeExecution(Execution execution) {
        synchronized (executions) {
            if (!executions.contains(execution)) {
                return false;
            }
            executions.remove(execution);
            execution.statusProperty().removeListener(statusListener);
            return true;
        }
    }

    /**
     * Returns the iterator for executions managed by this instance
     * @return a new iterator for executions
     */
    public Iterator<Execution> executionIterator() {
        synchronized (executions) {
            return executions.iterator();
        }
    }

    /**
     * Returns a read only reference to the list of executions in the manager
     */
    public ObservableList<Execution> executionList() {
        synchronized (executions) {
            // This is a read-only view backed by executions, so later additions and removals show
            // through it.
            return FXCollections.unmodifiableObservableList(executions);
        }
    }

    /**
     * Returns true if the executionIdentifier is present in the list of executions managed by this instance
     * @param executionIdentifier executionIdentifier to locate
     * @return boolean true if the executionIdentifier has been located
     */
    public boolean containsExecution(String executionIdentifier) {
        synchronized (executions) {
            return findById(executionIdentifier) != null;
        }
    }

    /**
     * Returns the execution found using the identifier unique ID.
     * @param executionIdentifier unique identifier of the execution to match
     * @return the matching execution or null if not found
     */
    Execution findById(String executionIdentifier) {
        synchronized (executions) {
            for (Execution execution : executions) {
                if (execution.getIdentifier().equals(executionIdentifier)) {
                    return execution;
                }
            }
            return null;
        }
    }

    /**
     * Returns the first found execution matching executionIdentifier, or null if there are multiple matches
     * and nullIfMultipleEntries is true
     * @param executionIdentifier of the execution to find
     * @param nullIfMultipleEntries if false returns the first match, if true will only return the match if only one is found
     * @return Returns the execution found
     */
    public Execution findUnique(String executionIdentifier, boolean nullIfMultipleEntries) {
        Execution match = null;
        for (Execution execution : executions) {
            // This matches on the display name, not the identifier. With nullIfMultipleEntries
            // true, a second match returns null at once.
            if (execution.getDisplayName().equals(executionIdentifier)) {
                if (!nullIfMultipleEntries) {
                    return execution;
                } else if (match != null) {
                    return null;
                } else {
                    match = execution;
                }
            }
        }
        return match;
    }

    /**
     * Finds all executions in the list whose display name matches executionIdentifier.
     *
     * @param executionIdentifier to match
     * @return new list of all executions that match executionIdentifier
     */
    public ObservableList<Execution> findAll(String executionIdentifier) {
        ObservableList<Execution> list = FXCollections.observableArrayList();

        for (Execution execution : executions) {
            if (execution.getDisplayName().equals(executionIdentifier)) {
                list.add(execution);
            }
        }
        return list;
    }

    /**
     * Lists the initialised executions not matching excludeIdentifier
     * @param excludeIdentifier identifies the executions to exclude
     * @return a list of executions
     */
    public ObservableList<Execution> listExcluding(String excludeIdentifier) {
        ObservableList<Execution> list = FXCollections.observableArrayList();

        for (Execution execution : executions) {
            // Executions whose project settings name equals excludeIdentifier are left out, as are
            // executions that are not initialised.
            if (!execution.getProject().getSettings().getName().equals(excludeIdentifier)) {
                if (execution.isInitialised()) {
                    list.add(execution);
                }
            }
        }

        return list;
    }

    /**
     * Starts the background scheduler
     *
     */
    private Thread startScheduler() {
        // Background task that picks the next due execution and starts it
        Task<Object> task = new Task<Object>() {
            @Override
            protected Object call() throws Exception {
                while (true) {
                    // Once the current execution has left "Executing", it is cleared so that this
                    // same pass can pick the next one.
                    if (currentExecution.getValue() != null) {
                        if (!currentExecution.getValue().getStatus().equals("Executing")) {
                            currentExecution.setValue(null);
                            // the window listens to the task property: cleared on the FX thread
                            Platform.runLater(() -> currentTask.setValue(null));
                        }
                    }

                    if (currentExecution.getValue() == null) {
                        Execution nextExecution = null;
                        synchronized (executions) {
                        // executionList() is a view of executions, so iterating it under the
                        // executions lock keeps additions out while the scan runs.
                        for (Execution execution : executionList()) {
                            if (execution.getStatus().equals("Scheduled")) {
                                // Executions past their latest time are skipped and are never
                                // chosen.
                                if (execution.isPastLatestTime()) {
                                    execution.skip();
                                    continue;
                                }
                                if (nextExecution == null) {
                                    if (execution.isDue()) {
                                        nextExecution = execution;
                                    }
                                } else {
                                    if (execution.hasHigherPriorityThan(nextExecution)) {
                                        nextExecution = execution;
                                    }
                                }
                            }
                        }
                        }

                        if (nextExecution != null) {
                            // This is set before the task starts, so the next pass sees a running
                            // execution and does not start another.
                            currentExecution.setValue(nextExecution);
                            ProgressTracker progressTracker = new ProgressTracker();

                            FormLoadTask formLoadTask = new FormLoadTask(nextExecution, progressTracker);

                            // publish the task before it starts, so that its prompts find their listeners
                            FutureTask<Void> publish = new FutureTask<>(() -> {
                                progress.setValue(progressTracker);
                                currentTask.setValue(formLoadTask);
                            }, null);
                            Platform.runLater(publish);
                            boolean interruptedWhilePublishing = false;
                            // This blocks until the FX thread has published the task. Interrupts
                            // are remembered rather than abandoning the wait, so the task never
                            // starts unpublished.
                            while (true) {
                                try {
                                    publish.get();
                                    break;
                                } catch (InterruptedException ex) {
                                    interruptedWhilePublishing = true;
                                }
                            }
                            if (interruptedWhilePublishing) {
                                // Restoring the interrupt flag makes the wait below return at
                                // once, so the executions are checked again immediately.
                                Thread.currentThread().interrupt();
                            }
                            // Each execution runs on its own daemon thread, which keeps the
                            // scheduler loop free to keep checking.
                            Thread th = new Thread(formLoadTask);
                            th.setDaemon(true);
                            th.start();
                        }
                    }
                    // The monitor is the Task itself, which wait requires. It waits at most 60000
                    // ms (one minute). An interrupt ends the wait early, or, if it arrived before,
                    // Thread.interrupted() consumes it and the loop goes round without waiting.
                    synchronized (this) {
                        if (!Thread.interrupted()) {
                            try {
                                this.wait(60000);
                            } catch (InterruptedException ex) {
                                // ignore
                            }
                        } else {
                            // ignore
                        }
                    }
                }
            }
        };

        Thread th;
        th = new Thread(task);
        // This is a daemon thread because the loop never ends and must not keep the JVM alive.
        th.setDaemon(true);
        th.start();
        return th;
    }

    /**
     * Interrupts the scheduler so that it checks the executions again
     */
    void stopScheduler() {
        // The interrupt only wakes the scheduler early; it does not end the loop.
        schedulerThread.interrupt();
    }

    public ReadOnlyObjectProperty<ProgressTracker> progressProperty() {
        return progress;
    }

    public ProgressTracker getProgress() {
        return progress.getValue();
    }

    public ReadOnlyObjectProperty<Execution> currentExecutionProperty() {
        return currentExecution;
    }

    public Execution getCurrentExecution() {
        return currentExecution.getValue();
    }

    public ReadOnlyObjectProperty<FormLoadTask> currentTaskProperty() {
        return currentTask;
    }

    public FormLoadTask getCurrentTask() {
        return currentTask.getValue();
    }

    public boolean deleteExecution(Execution execution) {
        // Only finished or pending executions can be deleted, and only when no duplicate is
        // running. Otherwise nothing changes.
        if (!execution.isFinished() && !execution.isPending()) {
            return false;
        }
        if (execution.isDuplicateRunning()) {
            return false;
        }
        execution.reset();
        execution.unload();
        // Clearing the current execution lets the scheduler choose another on its next pass.
        if (execution == currentExecution.getValue()) {
            currentExecution.setValue(null);
        }
        return executions.remove(execution);
    }

    /**
     * Interrupts the current execution, ignoring any error
     */
    public void cancelCurrent() {
        try {
            if (currentTask != null) {
                currentExecution.getValue().interrupt();
            }
        } catch (Exception ex) {
        }
    }
    /**
     * Generates a unique identifier for the execution from the current timestamp
     * @param execution Execution to generate unique id for
     * @return new unique id
     */
    public static String generateUniqueId(Execution execution) {
        // The base is the current timestamp. If it is already used, " [1]", " [2]" and so on are
        // appended, so the second ID becomes "<base> [1]".
        String newIDBase = AppConstants.FILE_TIMESTAMP_FORMAT.format(new Date());
        String newID = newIDBase;
        int intSuffix = 1;

        // ensure no saved execution files or managed executions already use this ID
        while (execution.getProject().hasExecutionFiles(newID) || ExecutionManager.getInstance().containsExecution(newID)) {
            newID = String.format("%s [%d]", newIDBase, intSuffix++);
        }
        return newID;
    }

    private void onStatusChanged(ObservableValue observable, String oldValue, String newValue) {
        // The scheduler is woken when an execution becomes scheduled or stops executing, instead
        // of waiting for up to a minute.
        if (newValue.equals("Scheduled") || oldValue.equals("Executing")) {
            stopScheduler();
        }
    }

}
