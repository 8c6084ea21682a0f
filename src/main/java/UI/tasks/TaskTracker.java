/*
 * Runs background tasks on daemon threads and keeps a progress bar, a status label and the tasks'
 * regions in step with what is still running. submit registers the task with this tracker,
 * disables its regions, shows its description and an indeterminate bar, and then starts it. remove
 * drops a task and re-enables only the regions that no remaining task uses.
 */
package UI.tasks;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.Region;

public class TaskTracker {

	private enum TaskOperation {
		ADD, REMOVE
	}

	/**
	 * Tasks that were submitted and not yet removed, in submit order.
	 */
	List<BackgroundTask> tasks = new ArrayList<>();
	private final ProgressBar progressBar;
	private final Label statusLabel;

	public TaskTracker(ProgressBar pBar, Label pLabel) {
		progressBar =  pBar;
		statusLabel = pLabel;
	}

	public void submit(BackgroundTask newTask) {
		newTask.setTaskTracker(this);
		tasks.add(newTask);
		updateUi(TaskOperation.ADD, newTask);
		final Thread th = new Thread(newTask);
		// Daemon threads do not keep the JVM running at exit.
		th.setDaemon(true);
		th.start();
	}

	public void remove(BackgroundTask task) {
		// Removal comes before updateUi so the finished task is no longer counted as using its
		// regions.
		tasks.remove(task);
		updateUi(TaskOperation.REMOVE, task);
	}

	private synchronized void updateUi(TaskOperation op, BackgroundTask task) {
		if (op == TaskOperation.ADD) {
			if (task.getRegions() != null) {
				for (Region r : task.getRegions()) {
					r.setDisable(true);
				}
			}
			if (statusLabel != null && task.getDescription() != null) {
				statusLabel.textProperty().set(task.getDescription());
				statusLabel.setVisible(true);
			}
			if (progressBar != null) {
				progressBar.setProgress(ProgressBar.INDETERMINATE_PROGRESS);
				progressBar.setVisible(true);
			}
		} else {
			if (task.getRegions() != null) {
				for (Region r : task.getRegions()) {
					// keep the region disabled while another running task still uses it
					boolean found = false;
					for (BackgroundTask t : tasks) {
						if (t.getRegions() != null && t.getRegions().contains(r)) {
							found = true;
							break;
						}
					}
					if (!found) {
						r.disableProperty().set(false);
					}
				}
			}

			if (statusLabel != null) {
				String lblText = null;
				// The last remaining task with a non-empty description wins; if none has one, the
				// label keeps its current text.
				for (BackgroundTask t : tasks) {
					if (t.getDescription() != null && !t.getDescription().isEmpty()) {
						lblText = t.getDescription();
					}
				}

				if (lblText != null) {
					statusLabel.setText(lblText);
				}
			}

			if (tasks.isEmpty()) {
				if (progressBar != null) progressBar.setVisible(false);
				if (statusLabel != null) statusLabel.setVisible(false);
			}
		}
	}

	/**
	 * Returns true while at least one task is still tracked.
	 */
	public boolean hasTasks(Object o) {
		for (BackgroundTask t : tasks) {
			return true;
		}
		return false;
	}
}
