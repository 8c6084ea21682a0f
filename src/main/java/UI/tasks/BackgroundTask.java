/*
 * Runs a JavaFX task that disables a set of UI regions while it runs and reports its outcome
 * through callbacks. Listeners on the task's running and exception properties drive this: starting
 * locks the regions, a failure unlocks them and calls onError, and a normal finish unlocks them
 * and calls onSuccess. Whenever running turns false, the task also removes itself from any
 * attached tracker. Regions and tracker should be set before the task starts.
 */
package UI.tasks;

import java.util.Arrays;
import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Task;
import javafx.scene.layout.Region;
import javafx.util.Callback;

public abstract class BackgroundTask extends Task {

	private List<Region> regions;
	private final Callback<Throwable, String> onError;
	private final Callback<BackgroundTask, String> onSuccess;
	private TaskTracker taskTracker;
	private final String description;

	public BackgroundTask(String description, Object source, Callback<Throwable, String> onError,
						  Callback<BackgroundTask, String> onSuccess) {
		this.onError = onError;
		this.onSuccess = onSuccess;
		this.description = description;

		final BackgroundTask activeTask = this;
		final ChangeListener<Throwable> exceptionListener = new ChangeListener<Throwable>() {
			@Override
			public void changed(ObservableValue observable, Throwable oldValue, Throwable newValue) {
				if (newValue != null && onError != null) {
					setLocked(false);
					onError.call((Throwable) BackgroundTask.this.exceptionProperty().getValue());
				}
			}
		};

		exceptionProperty().addListener(exceptionListener);

		final javafx.beans.value.ChangeListener<? super Boolean> runningListener = new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue observable, Boolean oldValue, Boolean newValue) {
				if (newValue) {
					// Regions set after the task has started are not locked for that run.
					if (regions != null) setLocked(true);
				} else {
					// A cancelled task that has no exception fires neither callback.
					if (onSuccess != null && !BackgroundTask.this.isCancelled() && (BackgroundTask.this.exceptionProperty().get() == null)) {
						setLocked(false);
						onSuccess.call(activeTask);

						// Both listeners are detached only on this success path, so the callbacks
						// fire at most once per successful run.
						BackgroundTask.this.runningProperty().removeListener(this);
						BackgroundTask.this.exceptionProperty().removeListener(exceptionListener);
					}

					// This runs on every stop, whether the task succeeded, failed or was
					// cancelled.
					if (BackgroundTask.this.taskTracker != null) {
						// notify the tracker that this task has finished
						BackgroundTask.this.taskTracker.remove(activeTask);
						activeTask.taskTracker = null;
					}
				}
			}
		};

		runningProperty().addListener(runningListener);
	}

	public void setRegions(Region[] regions) {
		// A null or empty array clears the list, so setLocked then does nothing.
		if (regions != null && regions.length > 0) {
			this.regions = Arrays.asList(regions);
		} else {
			this.regions = null;
		}
	}

	public List<Region> getRegions() {
		return regions;
	}

	public void setTaskTracker(TaskTracker tracker) {
		this.taskTracker = tracker;
	}

	public String getDescription() {
		return description;
	}

	public boolean isFailed() {
		return getException() != null;
	}

	private void setLocked(boolean isLocked) {
		if (regions != null) {
			for (Region r : regions) {
				r.setDisable(isLocked);
			}
		}
	}
}
