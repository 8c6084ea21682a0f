/*
 * Runs a loading Task on a daemon thread and mirrors its progress into an integer status property
 * and a Throwable property that callers can observe. loadInBackground attaches one-shot listeners
 * to the task's running and exception properties, attaches an optional caller listener to status,
 * then sets status to running and starts the thread. When the task stops, status becomes done
 * unless a failure was recorded, and the caller's listener is detached again.
 */
package Controls;

import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Task;

public class BackgroundLoadAutoCompleteComboBox<T> extends AutocompleteComboBox<T> {
    public static final int STATUS_IDLE=0;
    public static final int STATUS_RUNNING=1;
    public static final int STATUS_DONE=2;
    public static final int STATUS_FAILED=-1;
    private final SimpleIntegerProperty status=new SimpleIntegerProperty(STATUS_IDLE);
    private final SimpleObjectProperty<Throwable> exception=new SimpleObjectProperty<>(null);
    /**
     * Holds the caller's listener from the latest loadInBackground call so it can be detached when
     * that task stops.
     */
    private ChangeListener statusListener=null;

    public SimpleIntegerProperty statusProperty() { return status; }
    public SimpleObjectProperty<Throwable> exceptionProperty() { return exception; }
    /**
     * True for done or failed, false while idle or running.
     */
    public boolean isLoadComplete() { return status.get() != STATUS_RUNNING && status.get() != STATUS_IDLE; }

    public void loadInBackground(Task task, ChangeListener<Number> statusListener) {
        this.statusListener=statusListener;
        task.runningProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                // Acts only on the true-to-false edge, when the task finishes, fails or is
                // cancelled; a failure already recorded keeps the failed status instead of done.
                if (oldValue && !newValue) {
                    if (statusProperty().get() != STATUS_FAILED) statusProperty().setValue(STATUS_DONE);
                    task.runningProperty().removeListener(this);
                    if(BackgroundLoadAutoCompleteComboBox.this.statusListener!=null) {
                        statusProperty().removeListener(BackgroundLoadAutoCompleteComboBox.this.statusListener);
                    }
                }
            }
        });
        task.exceptionProperty().addListener(new ChangeListener<Throwable>() {
            @Override
            public void changed(ObservableValue<? extends Throwable> observable, Throwable oldValue, Throwable newValue) {
                exceptionProperty().set(newValue);
                statusProperty().set(STATUS_FAILED);
                task.exceptionProperty().removeListener(this);
            }
        });
        if(statusListener!=null) statusProperty().addListener(statusListener);
        Thread th = new Thread(task);
        // Set after the caller's listener is attached, so that listener sees the change to
        // running.
        statusProperty().set(STATUS_RUNNING);
        th.setDaemon(true);
        th.start();
    }
}
