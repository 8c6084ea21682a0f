/*
 * Tracks an ordered list of named steps for a JavaFX view. Each ProgressItem exposes observable
 * name, status, message, progress and severity properties, plus a bounded log of warnings and
 * errors. The tracker keeps a cursor, currentIndex, into the list. completeItem, skipItem,
 * failCurrent and cancelCurrent advance or end the cursor, while reportProgress and the add
 * methods act on the item under it. Most changes are queued through Platform.runLater so they run
 * in order on the FX application thread; reset and resume act directly on the caller's thread.
 * Overall progress is the share of items completed or skipped.
 */
package app.execution;

import java.util.LinkedList;
import java.util.Queue;

import javafx.application.Platform;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class ProgressTracker {

    public final static String EMPTY = "";
    public final static String STATUS_WARNING = "Warning";
    public final static String STATUS_ERROR = "Error";
    /**
     * The number of log lines kept per item. Older lines are dropped beyond this, while issueCount
     * keeps the full total.
     */
    public final static int MAX_LOG_ENTRIES = 10;


    /**
     * Inner class, so each item belongs to a tracker instance. order is the list size at the
     * moment the item was added.
     */
    public class ProgressItem {
        protected final int order;
        protected final StringProperty itemName = new SimpleStringProperty();
        protected final StringProperty status = new SimpleStringProperty();
        protected final StringProperty message = new SimpleStringProperty();
        /**
         * Null until first set, and capped at 1.0 by setItemProgress.
         */
        protected final ObjectProperty<Double> itemProgress = new SimpleObjectProperty<>();
        protected final Queue<String> warningLog = new LinkedList<>();
        protected int issueCount = 0;  // total warnings and errors reported
        protected final StringProperty severity = new SimpleStringProperty(EMPTY);  // empty, "Warning" or "Error"

        protected ProgressItem(int order, String itemName, String status, String message) {
            this.status.setValue(status);
            this.itemName.setValue(itemName);
            this.message.setValue(message);
            this.order = order;
        }

        protected ProgressItem(int order, String itemName) {
            // Items added through the tracker start as Pending with an empty message.
            this.status.setValue("Pending");
            this.itemName.setValue(itemName);
            this.message.setValue(EMPTY);
            this.order = order;
        }

        public ReadOnlyStringProperty statusProperty() {
            return status;
        }

        protected void setStatus(String status) {
            this.status.setValue(status);
        }

        public String getStatus() {
            return status.getValue();
        }

        public ReadOnlyStringProperty messageProperty() {
            return message;

        }

        public void setMessage(String message) {
            this.message.setValue(message);
        }


        public String getMessage() {
            return message.getValue();
        }

        public ReadOnlyStringProperty severityProperty() {
            return severity;
        }

        public String getSeverity() {
            return severity.getValue();
        }

        public ReadOnlyObjectProperty<Double> itemProgressProperty() {
            return itemProgress;
        }

        public void setItemProgress(Double progress) {
            // Double.min caps the value at 1.0 but sets no lower bound. A null argument throws
            // NullPointerException when it is unboxed.
            itemProgress.setValue(Double.min(progress,1.0));
        }

        public Double getItemProgress() {
            return (Double)itemProgress.getValue();
        }

        /**
         * A null warning adds no log line and leaves the message unchanged, but still raises
         * severity to Warning unless it is already Error. Example: with 10 lines kept, an eleventh
         * pushes out the oldest and issueCount becomes 11.
         */
        protected void addWarning(String warning) {
            if (warning != null) {
                warningLog.add(String.format("WARNING: %s", warning));
                issueCount++;
                while (warningLog.size() > MAX_LOG_ENTRIES) {
                    warningLog.poll();
                }
                setMessage(warning);
            }
            if (severity.getValue() != STATUS_ERROR) {
                severity.setValue(STATUS_WARNING);
            }
        }

        /**
         * Severity becomes Error even for a null message, which adds no log line. Unlike
         * addWarning, the visible message is left unchanged.
         */
        protected void addError(String error) {
            if (error != null) {
                warningLog.add(String.format("ERROR: %s", error));
                issueCount++;
                while (warningLog.size() > MAX_LOG_ENTRIES) {
                    warningLog.poll();
                }
            }
            severity.setValue(STATUS_ERROR);
        }

        protected void addException(Exception ex) {
            // Falls back to the exception's class name when it has no message.
            warningLog.add(String.format("ERROR: %s", ex.getMessage() == null ? ex.getClass().getName() : ex.getMessage()));
            issueCount++;
            while (warningLog.size() > MAX_LOG_ENTRIES) {
                warningLog.poll();
            }
            severity.setValue(STATUS_ERROR);
        }

        /**
         * Lists the kept lines one per line, then a count of the dropped ones. Example: 14 issues
         * with 10 kept gives the 10 lines followed by a note ending "[4]".
         */
        public String getLog() {
            StringBuilder sb = new StringBuilder(1000);
            for (String warning : warningLog) {
                sb.append(warning).append("\n");
            }
            if (issueCount > warningLog.size()) {
                sb.append("Additional warnings and errors reported, see log for details. [").append(issueCount -warningLog.size()).append("]");
            }
            return sb.toString();
        }

        protected int getIssueCount() {
            return  issueCount;
        }

        public ReadOnlyStringProperty nameProperty() {
            return itemName;
        }
    }

    /**
     * List order is step order, and currentIndex points into it.
     */
    private final ObservableList<ProgressItem> items = FXCollections.observableArrayList();
    /**
     * Equals items.size() once every item is done, failed or cancelled. After that, progress and
     * issue reports are ignored.
     */
    private int currentIndex = 0;
    /**
     * Completed plus skipped items, the numerator of overall progress.
     */
    private int processedCount = 0;
    private final DoubleProperty progress = new SimpleDoubleProperty(0);
    private final ObjectProperty<ProgressItem> currentItem = new SimpleObjectProperty<>();
    private final StringProperty headline = new SimpleStringProperty();
    private final StringProperty detail = new SimpleStringProperty();

    protected void addItem(String name) {
        // The add runs later on the FX thread, so items.size() there gives the item its order, and
        // getItems() called at once may not show it yet.
        Platform.runLater(() -> items.add(new ProgressItem(items.size(),name)));
    }


    public void reset() {
        // Clears the list, cursor and counters at once on the calling thread. Headline and detail
        // are left as they are.
        items.clear();
        progress.setValue(0.0);
        currentItem.setValue(null);
        currentIndex=0;
        processedCount=0;
    }

    public void reportProgress(Double progress, String msg) {
        Platform.runLater(() -> {
            // Ignored once the cursor has moved past the last item.
            if (currentIndex >= items.size()) {
                return;
            }
            ProgressItem item = items.get(currentIndex);
            if (msg != null) {
                item.setMessage(msg);
            }
            item.setItemProgress(progress);
          });
    }

    public void addWarning(String msg) {
        Platform.runLater(() -> {
            if (currentIndex >= items.size()) {
                return;
            }
            ProgressItem item = items.get(currentIndex);
            item.addWarning(msg);
        });
    }

    public void addException(Exception ex) {
        Platform.runLater(() -> {
            if (currentIndex >= items.size()) {
                return;
            }
            ProgressItem item = items.get(currentIndex);
            item.addException(ex);
        });
    }

    public void addError(String msg) {
        Platform.runLater(() -> {
            if (currentIndex >= items.size()) {
                return;
            }
            ProgressItem item = items.get(currentIndex);
            item.addError(msg);
        });
    }

    public ObservableList<ProgressItem> getItems() {
        return FXCollections.unmodifiableObservableList(items);
    }

    /**
     * Counts the item toward overall progress and, for a warning, logs msg on currentItem. It sets
     * the status from severity (Warning, Error or Complete), fills item progress to 1.0 and shows
     * msg. Then it marks the next item In Progress and moves the cursor. Example: with 4 items,
     * the second completion after one earlier completion sets progress to 2/4 = 0.5.
     */
    protected void completeItem(String msg, boolean isWarning) {
        Platform.runLater(() -> {
            if (currentIndex >= items.size()) {
                return;
            }
            ProgressItem item = items.get(currentIndex);
            updateProgress();
            if (isWarning && msg != null) {
                currentItem.getValue().addWarning(msg);
                if (currentItem.getValue().message==null) {
                    currentItem.getValue().message.setValue(msg);
                }
            }
            // severity starts as an empty string and is only ever set to Warning or Error, so any
            // other value lands in the default branch.
            switch(item.severity.getValue()) {
                case STATUS_WARNING:
                    item.setStatus(STATUS_WARNING);
                    break;
                case STATUS_ERROR:
                    item.setStatus(STATUS_ERROR);
                    break;
                default:
                    item.setStatus("Complete");
            }
            item.setItemProgress(1.0);
            if (msg != null) {
                items.get(currentIndex).setMessage(msg);
            }
            // The last item has no successor, so currentItem stays on it while the index moves
            // past the end.
            if (currentIndex + 1 < items.size()) {
                items.get(currentIndex + 1).setStatus("In Progress");
                currentItem.set(items.get(currentIndex + 1));
            }
            currentIndex++;
        });
    }

    public ReadOnlyDoubleProperty progressProperty() {
        return progress;
    }

    public Double getProgress() { return progress.getValue(); }


    public ReadOnlyStringProperty headlineProperty() {
        return headline;
    }
    public void setHeadline(String msg) {
        Platform.runLater(() -> headline.setValue(msg) );
    }

    public ReadOnlyStringProperty detailProperty() {
        return detail;
    }
    public void setDetail(String msg) {
        Platform.runLater(() -> detail.setValue(msg) );
    }

    public void clearDetail() {
        Platform.runLater(() -> detail.setValue(null) );
    }

    protected void completeCurrentItem() {
        // Completes with no message and no extra warning.
        completeItem(null, false);
    }


    /**
     * Advances like completeItem, but the status is Skipped whatever the severity, and item
     * progress is not filled. It still counts toward overall progress.
     */
    protected void skipItem(String msg) {
        Platform.runLater(() -> {
            if (currentIndex >= items.size()) {
                return;
            }
            ProgressItem item = items.get(currentIndex);
            updateProgress();
            item.setStatus("Skipped");
            if (msg != null) {
                items.get(currentIndex).setMessage(msg);
            }
            if (currentIndex + 1 < items.size()) {
                items.get(currentIndex + 1).setStatus("In Progress");
                currentItem.set(items.get(currentIndex + 1));
            }
            currentIndex++;
        });
    }


    /**
     * Moves the cursor back to the first item, marks it In Progress and the rest Pending, and
     * clears every message. processedCount, overall progress, item progress and logs are kept.
     */
    protected void restart() {
        Platform.runLater(() -> {
            currentIndex = 0;
            for (int i = 0; i < items.size(); i++) {
                items.get(i).setStatus(i == currentIndex ? "In Progress" : "Pending");
                currentItem.set(items.get(currentIndex));
                items.get(i).setMessage(EMPTY);
            }
        });
    }

    protected void resume() {
        // From the cursor onward: the current item becomes In Progress and later ones Pending,
        // with messages cleared and progress zeroed. Items before the cursor keep their state.
        // Runs directly, not through runLater.
        for (int i = currentIndex; i < items.size(); i++) {
            items.get(i).setStatus(i == currentIndex ? "In Progress" : "Pending");
            items.get(i).setMessage(EMPTY);
            items.get(i).setItemProgress(0.0);
        }
    }

    /**
     * Marks the current item Failed with msg and every later item Incomplete. It points
     * currentItem at the last item and moves the cursor to the end, so later reports are ignored.
     * Overall progress does not advance.
     */
    protected void failCurrent(String msg) {
        Platform.runLater(() -> {
            if (currentIndex >= items.size()) {
                return;
            }
            items.get(currentIndex).setMessage(EMPTY);
            for (int i = currentIndex; i < items.size(); i++) {
                if (i == currentIndex) {
                    items.get(i).setStatus("Failed");
                    items.get(i).setMessage(msg);
                } else {
                    items.get(i).setStatus("Incomplete");
                }
            }
            currentItem.set(items.get(items.size() - 1));
            currentIndex = items.size();
        });
    }

    /**
     * Same sweep as failCurrent, but the current item is marked Cancelled.
     */
    protected void cancelCurrent(String msg) {
        Platform.runLater(() -> {
            if (currentIndex >= items.size()) {
                return;
            }
            items.get(currentIndex).setMessage(EMPTY);
            for (int i = currentIndex; i < items.size(); i++) {
                if (i == currentIndex) {
                    items.get(i).setStatus("Cancelled");
                    items.get(i).setMessage(msg);
                } else {
                    items.get(i).setStatus("Incomplete");
                }
            }
            currentItem.set(items.get(items.size() - 1));
            currentIndex = items.size();
        });
    }

    public ObservableList getAllItems() {
        return FXCollections.unmodifiableObservableList(items);
    }

    /**
     * Divides by the current item count. Example: with 4 items, the third completion or skip sets
     * progress to 0.75.
     */
    private void updateProgress() {
        processedCount++;
        progress.setValue((double) processedCount / items.size());
    }

    public ReadOnlyObjectProperty<ProgressItem> currentItemProperty() {
        return currentItem;
    }
}
