package migration.report;

import mapping.Project;
import records.Result.Action;
import records.Result.Status;
import app.util.AppConstants;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import diagnostics.CsvReader;

/**
 * Contains a listing of results for each schema migration definition in an execution.
 */
public class FilteredReport extends CsvReader {

    private static final String[] headers = {
            "Timestamp",
            "Target ID",
            "Source ID",
            "Result",
            "Status",
            "Message"
    };

    public enum FilterLevel {
        ERROR_AND_WARNING,      // Only error and warning statuses are to be recorded
        FAILED_AND_WARNING,     // Executions which have not been successfully committed are to be recorded
        ALL                     // All entries are to be recorded.
    }

    private FilterLevel filterLevel = FilterLevel.ERROR_AND_WARNING;

    public FilteredReport(Project project, String executionIdentifier, String dmdIdentifier) throws Exception {
        super(project.getDmdCsvFile(executionIdentifier, dmdIdentifier), false, false, headers);
        File file = new File(filePath);
        if (file.exists()) {
            throw new Exception(String.format(
                    "Migration report file %s already exists and should not be overwritten", filePath));
        }
        if (!file.getParentFile().exists())
            file.getParentFile().mkdirs();
        file.createNewFile();
        file.delete();
    }

    /**
     * Conditionally write an entry.
     *
     * @param timestamp     The execution timestamp.
     * @param targetID      The target row identifier, including the form name (i.e. Source_ID(13482))
     * @param sourceID      The source row identifier, including the form name (i.e. Source_Id2(35873))
     * @param status        The execution status of the entry.
     * @param migrateStatus The migration action of the entry.
     * @param message       Additional details regarding the status.
     * @throws Exception
     */
    public void writeEntry(
            String timestamp,
            String sourceID,
            String targetID,
            Status status,
            Action migrateStatus,
            String message
    ) throws Exception {
        switch (filterLevel) {
            case ERROR_AND_WARNING:
                if (status != Status.ERROR && status != Status.WARNING) {
                    return;
                }
                break;
            case FAILED_AND_WARNING:
                if (status != Status.ERROR && status != Status.SKIP && status != Status.WARNING && status != Status.DUPLICATE) {
                    return;
                }
                break;
            default:
                break;
        }

        writeRecord(new String[]{
                timestamp,
                targetID,
                sourceID,
                AppConstants.ACTION_NAMES[migrateStatus.ordinal()],
                statusLabel(status),
                message
        });
    }

    /**
     * Set the level for filtering the content of the report.
     *
     * @param level The required record filter level.
     */
    public void setFilterLevel(FilterLevel level) {
        filterLevel = level;
    }

    public static String statusLabel(Status status) {
        switch (status) {
            case ERROR:
                return "Error";
            case SKIP:
            case DUPLICATE:
                return "Skip";
            case WARNING:
                return "Warning";
            case VALID:
                return "Success";
            default:
                return "Unknown";
        }

    }

    public static List<String> getStatusLabels() {
        List<String> labels = new ArrayList();
        labels.add(statusLabel(Status.DUPLICATE));
        labels.add(statusLabel(Status.ERROR));
        labels.add(statusLabel(Status.SKIP));
        labels.add(statusLabel(Status.WARNING));
        labels.add(statusLabel(Status.VALID));
        return labels;
    }
}
