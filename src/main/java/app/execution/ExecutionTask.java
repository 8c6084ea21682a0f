/*
 * Provides the shared base for background JavaFX tasks tied to an Execution, holding its logger, a
 * progress tracker and an observable slot for messages. Cancellation through requestCancel records
 * the request in a flag before cancelling the task. That lets isAborted tell a requested stop
 * apart from one made by calling cancel directly.
 */
package app.execution;

import diagnostics.Logger;
import javafx.beans.property.SimpleObjectProperty;
import javafx.concurrent.Task;

/**
 * Base class of the background tasks run for an execution.
 */
public abstract class ExecutionTask extends Task {

    public final SimpleObjectProperty<TaskMessage> messageProperty = new SimpleObjectProperty<>();
    protected final Execution execution;
    protected final Logger logger;
    protected boolean cancelled = false;
    protected final ProgressTracker progressModel;

    public ExecutionTask(Execution exec, ProgressTracker pl) {
        this.execution = exec;
        this.logger = exec.getLogger();
        this.progressModel = pl;
    }
    
    public TaskMessage newMessage(String title, String message, int messageType) {
        return new TaskMessage( title,  message,  messageType);
    }    

    
    /**
     * This is an inner class, so each instance needs an enclosing task, and newMessage creates
     * one. The status reads -2 until setStatus is called.
     */
    public class TaskMessage {

        public final String message;
        public final int messageType;
        public final String title;
        private int status = -2;

        public TaskMessage(String title, String message, int messageType) {
            this.title = title;
            this.message = message;
            this.messageType = messageType;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public int getStatus() {
            return status;
        }

    }

    public void requestCancel(boolean interruptIfRunning) {
        cancelled = true;
        cancel(interruptIfRunning);
    }

    public boolean isCancelRequested() {
        return cancelled;
    }

    /**
     * @return true when the task was stopped by abort rather than by a cancel request
     */
    public boolean isAborted() {
        // requestCancel sets the flag before calling cancel, so a stop made through it never reads
        // as aborted.
        return isCancelled() && !isCancelRequested();
    }

    @Override
    public void updateProgress(double workDone, double max) {
        // Task declares updateProgress protected. Overriding it as public lets code that holds the
        // task report progress.
        super.updateProgress(workDone, max);
    }

    public Execution getExecution() {
        return execution;
    }
}
