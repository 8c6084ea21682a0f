/*
 * Keeps an in-memory, newest-first list of execution summaries for a JavaFX view, with a size cap
 * and a selection flag on each entry. Entries arrive either from a live Execution through addEntry
 * or as a ready Entry through putEntry, which first removes any equal entry; both insert at the
 * front and drop the last element to bound the size. Mutations go through an observable wrapper
 * over the same linked list so listeners see them, while countSelected and the has... queries
 * stream the plain list. Entry equality depends only on the execution identifier and timestamp,
 * which find and putEntry rely on.
 */
package migration.report;

import app.execution.Execution;
import app.execution.Execution.ExecutionCounts;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Objects;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * Used to store historical execution records.
 */
public class ReportHistory {
    /**
     * Cap used by addEntry and putEntry; addEntry trims before inserting, so the list can reach
     * maxEntries + 1 (101), while putEntry trims after inserting.
     */
    private static int maxEntries = 100;
    /**
     * Shared instance created on the first getInstance call; ReportFile also uses it to construct
     * Entry objects.
     */
    private static ReportHistory instance = null;
    /**
     * Backing list, read directly by the stream queries and changed in this class only through
     * observableEntries.
     */
    private final LinkedList<Entry> entries;
    /**
     * FXCollections.observableList wraps the given list rather than copying it, so changes made
     * here reach entries and notify listeners.
     */
    private final ObservableList<Entry> observableEntries;

    public static ReportHistory getInstance() {
        if (instance == null)
            instance = new ReportHistory();
        return instance;
    }

    public ReportHistory() {
        entries = new LinkedList<>();
        observableEntries = FXCollections.observableList(entries);
    }

    /**
     * Callers get a read-only view that still reports changes, so a table can follow the history
     * without editing it.
     */
    public ObservableList<Entry> getEntries() {
        return FXCollections.unmodifiableObservableList(observableEntries);
    }

    /**
     * Clear all the entries.
     * @return The total number of entries cleared.
     */
    public int clear() {
        // The size is taken before clearing because it is the returned count.
        int count = observableEntries.size();
        observableEntries.clear();
        return count;
    }

    /**
     * Remove all selected entries.
     * @return The total number of entries removed.
     */
    public int removeSelected() {
        // Removing through the iterator keeps the traversal valid while entries are deleted during
        // it.
        Iterator<Entry> i = observableEntries.iterator();
        int removeCount = 0;
        while (i.hasNext()) {
            if (i.next().selected.getValue()) {
                i.remove();
                ++removeCount;
            }
        }
        return removeCount;
    }

    /**
     * Locate an existing entry.
     * @param e1 The entry information to search for.
     * @return Either the located entry or null if it could not be found.
     */
    public Entry find(Entry e1) {
        // Lookup uses Entry.equals, so a different object with the same identifier and timestamp,
        // such as one read from a report file, yields the stored instance together with its own
        // selected state.
        int i = observableEntries.indexOf(e1);
        if (i < 0)
            return null;
        else
            return observableEntries.get(i);
    }

    /**
     * Get the number of selected entries.
     * @return The selected entry count.
     */
    public int countSelected() {
        // Counts entries whose selected flag is true; 0 for an empty history.
        return (int) entries.stream().filter(e1 -> e1.selected.getValue()).count();
    }

    /**
     * Each has... method returns true when at least one entry has a positive value in its field;
     * an empty history gives false.
     */
    public boolean hasCreated() {
        return (int) entries.stream().filter(e1 -> e1.createCount > 0).count() > 0;
    }

    public boolean hasUpdated() {
        return (int) entries.stream().filter(e1 -> e1.updateCount > 0).count() > 0;
    }

    public boolean hasSkipped() {
        return (int) entries.stream().filter(e1 -> e1.skipCount > 0).count() > 0;
    }

    public boolean hasErrors() {
        return (int) entries.stream().filter(e1 -> e1.errorCount > 0).count() > 0;
    }

    public boolean hasWarnings() {
        return (int) entries.stream().filter(e1 -> e1.warningCount > 0).count() > 0;
    }

    public boolean hasAttachments() {
        return (int) entries.stream().filter(e1 -> e1.attachCount > 0).count() > 0;
    }

    public boolean hasAttachmentErrors() {
        return (int) entries.stream().filter(e1 -> e1.attachErrorCount > 0).count() > 0;
    }

    public boolean hasAttachmentWarnings() {
        return (int) entries.stream().filter(e1 -> e1.attachWarningCount > 0).count() > 0;
    }

    public boolean hasDeletions() {
        return (int) entries.stream().filter(e1 -> e1.deleteCount > 0).count() > 0;
    }

    /**
     * Add details of a new execution to the report history.
     * @param e1 The execution to record.
     * @return The history entry.
     */
    public Entry addEntry(Execution e1) {
        // Step counts are computed once and passed by position into the Entry constructor.
        ExecutionCounts es = e1.countSteps();
        Entry newEntry = new Entry(
                e1.getDisplayName(),
                e1.getName(),
                e1.getProject().getProjectFolder(),
                e1.getLogFilePath(),
                e1.getProject().getSettings().getVersion(),
                e1.getTargetConnection().getServerName(),
                e1.getSourceConnection().getServerName(),
                e1.getStatus(),
                es.getInserts(),
                es.getUpdates(),
                es.getCreates(),
                es.getDeletes(),
                es.getMerges(),
                es.getSkips(),
                es.getMatches(),
                es.getIgnores(),
                es.getFailures(),
                e1.getScheduledTimeString(),
                e1.getStartTimeString(),
                e1.getFinishTimeString()
        );

        // With 100 entries nothing is removed and the insert makes 101; on the next call the last
        // entry is removed first, and the insert brings the size back to 101.
        if (observableEntries.size() > maxEntries) {
            observableEntries.remove(observableEntries.size() - 1);
        }
        // Index 0 holds the newest entry, which is why trimming drops the last element.
        observableEntries.add(0, newEntry);
        return newEntry;
    }

    /**
     * Add or update the specified entry in the history.
     * @param e1 The entry to add.
     */
    public void putEntry(Entry e1) {
        // Removing an equal entry first means putting the same execution again moves it to the
        // front and replaces the stored object with e1, so the old object's selection state is not
        // carried over.
        if (observableEntries.contains(e1))
            observableEntries.remove(e1);
        observableEntries.add(0, e1);
        // Trimming after the insert keeps the list from growing past its size before the call.
        if (observableEntries.size() > maxEntries) {
            observableEntries.remove(observableEntries.size() - 1);
        }
    }

    /**
     * Summary of one execution whose fields are fixed at construction, apart from the selected
     * flag; being an inner class, each instance holds a reference to the ReportHistory it was
     * created through.
     */
    public class Entry {
        public final String executionIdentifier;
        public final String executionTimestamp;
        public final String projectLocation;
        public final String logLocation;
        public final int projectVersion;
        public final String targetServer;
        public final String sourceServer;
        public final String status;
        public final int createCount;
        public final int updateCount;
        public final int errorCount;
        public final int skipCount;
        public final int warningCount;
        public final int deleteCount;
        public final int attachCount;
        public final int attachErrorCount;
        public final int attachWarningCount;
        public final String scheduledTimestamp;
        public final String startTimestamp;
        public final String endTimestamp;
        /**
         * Selection state for the view, read by removeSelected and countSelected and ignored by
         * equals and hashCode.
         */
        public final BooleanProperty selected = new SimpleBooleanProperty(false);

        public Entry(
                String executionIdentifier,
                String executionTimestamp,
                String projectLocation,
                String logLocation,
                int projectVersion,
                String targetServer,
                String sourceServer,
                String status,
                int createCount,
                int updatedCount,
                int skipCount,
                int errorCount,
                int warningCount,
                int deleteCount,
                int attachCount,
                int attachErrorCount,
                int attachWarningCount,
                String scheduledTimestamp,
                String startTimestamp,
                String endTimestamp
        ) {
            this.executionIdentifier = executionIdentifier;
            this.executionTimestamp = executionTimestamp;
            this.projectLocation = projectLocation;
            this.logLocation = logLocation;
            this.projectVersion = projectVersion;
            this.targetServer = targetServer;
            this.sourceServer = sourceServer;
            this.status = status;
            this.createCount = createCount;
            this.updateCount = updatedCount;
            this.skipCount = skipCount;
            this.errorCount = errorCount;
            this.warningCount = warningCount;
            this.deleteCount = deleteCount;
            this.attachCount = attachCount;
            this.attachErrorCount = attachErrorCount;
            this.attachWarningCount = attachWarningCount;
            this.scheduledTimestamp = scheduledTimestamp;
            this.startTimestamp = startTimestamp;
            this.endTimestamp = endTimestamp;
        }

        @Override
        public int hashCode() {
            // Combines only the two fields equals compares, so equal entries hash alike; with both
            // fields null, Objects.hashCode gives 0 and the result is 79 * (79 * 3) = 18723.
            int hash = 3;
            hash = 79 * hash + Objects.hashCode(this.executionIdentifier);
            hash = 79 * hash + Objects.hashCode(this.executionTimestamp);
            return hash;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            // The exact class is compared rather than using instanceof, so an object of any
            // subclass is never equal to an Entry.
            if (getClass() != obj.getClass()) {
                return false;
            }
            final ReportHistory.Entry other = (ReportHistory.Entry) obj;
            // Identity is the identifier and timestamp pair; counts, status and paths are ignored,
            // so two records of the same run with different counts are equal.
            if (!Objects.equals(this.executionIdentifier, other.executionIdentifier)) {
                return false;
            }
            if (!Objects.equals(this.executionTimestamp, other.executionTimestamp)) {
                return false;
            }
            return true;
        }
    }
}
