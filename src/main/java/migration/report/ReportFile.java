/*
 * Writes one execution's summary as a header row plus a single CSV record, and reads such a record
 * back into a history entry. The constructor resolves the path through the project for the given
 * execution identifier and refuses to continue if that file already exists. writeExecution then
 * fills one record from the execution and its step counts. readExecution is static and works on
 * any report file: it skips the header row and turns the second row into a ReportHistory.Entry,
 * tolerating numeric cells that are missing or unparsable.
 */
package migration.report;

import app.execution.Execution;
import app.execution.Execution.ExecutionCounts;
import app.util.LicenceKeys;
import diagnostics.CsvReader;
import mapping.Project;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

/**
 * Records the summary of an execution.
 */
public class ReportFile extends CsvReader {

    /**
     * Column names handed to CsvReader; their count also sets the field count readExecution asks
     * for, headers.length + 1, which is 22 for these 21 names.
     */
    private static final String[] headers = {
            "PRODUCT_VERSION",
            "EXECUTION_IDENTIFIER",
            "EXECUTION_TIMESTAMP",
            "PROJECT_LOCATION",
            "LOG_LOCATION",
            "PROJECT_VERSION",
            "TARGET_SERVER",
            "SOURCE_SERVER",
            "STATUS",
            "START_DATE",
            "END_DATE",
            "SCHEDULED_DATE",
            "CREATE_COUNT",
            "UPDATE_COUNT",
            "SKIP_COUNT",
            "ERROR_COUNT",
            "WARNING_COUNT",
            "ATTACHMENT_MIGRATE_COUNT",
            "ATTACH_ERROR_COUNT",
            "ATTACH_WARNING_COUNT",
            "DELETE_COUNT"};

    public ReportFile(Project project, String executionIdentifier) throws Exception {
        super(project.getSecondaryCsvFile(executionIdentifier), false, true, headers);
        File file = new File(filePath);
        // An existing report makes construction fail, so this constructor never overwrites a
        // report for the same execution identifier.
        if (file.exists()) {
            throw new Exception(String.format(
                    "Migration report file %s already exists and should not be overwritten", filePath));
        }
        // Missing parent folders are created so the later write has a directory to land in.
        if (!file.getParentFile().exists())
            file.getParentFile().mkdirs();
        // Creating and at once deleting the file makes an unwritable location fail here with an
        // IOException instead of at the first write, and leaves no file behind.
        file.createNewFile();
        file.delete();
    }

    /**
     * Write the summary for execution.
     *
     * @param e1 Details of the execution.
     * @throws Exception
     */
    public void writeExecution(Execution e1) throws Exception {
        // Step counts are computed once and written as decimal strings in the last nine columns;
        // the first twelve values follow the header order from product version to scheduled date.
        ExecutionCounts es = e1.countSteps();
        writeRecord(new String[]{
                LicenceKeys.getVersionString(),
                e1.getDisplayName(),
                e1.getName(),
                e1.getProject().getProjectFolder(),
                e1.getLogFilePath(),
                Integer.toString(e1.getProject().getSettings().getVersion()),
                e1.getTargetConnection().getServerName(),
                e1.getSourceConnection().getServerName(),
                e1.getStatus(),
                e1.getStartTimeString(),
                e1.getFinishTimeString(),
                e1.getScheduledTimeString(),
                Integer.toString(es.getInserts()),
                Integer.toString(es.getUpdates()),
                Integer.toString(es.getCreates()),
                Integer.toString(es.getDeletes()),
                Integer.toString(es.getMerges()),
                Integer.toString(es.getMatches()),
                Integer.toString(es.getIgnores()),
                Integer.toString(es.getFailures()),
                Integer.toString(es.getSkips())
        });
    }

    /**
     * Read an execution entry.
     *
     * @param reportFile The report file to read.
     * @throws Exception
     */
    public static ReportHistory.Entry readExecution(File reportFile) throws Exception {
        BufferedReader reader = new BufferedReader(new FileReader(reportFile));
        // The first row holds the column headers and is read only to move past it.
        CsvReader.readRecord(reader, headers.length + 1);
        // Only the second row is used and any later rows are ignored; fields are then taken by
        // fixed position, with the identifier at 2 and the counts at 13 to 21.
        String[] data = readRecord(reader, headers.length + 1);

        // -1 stands for a project version that is absent or not an integer.
        int projectVersion = -1;
        try {
            projectVersion = Integer.parseInt(data[6]);
        } catch(Exception e1) {}

        // Counts default to 0; each parse below swallows any exception, so a cell that is missing
        // (indexing throws) or not an integer, such as "n/a", leaves the 0.
        int createCount = 0;
        int updateCount = 0;
        int skipCount = 0;
        int errorCount = 0;
        int warningCount = 0;
        int attachMigCount = 0;
        int attachErrorCount = 0;
        int attachWarnCount = 0;
        int deleteCount = 0;

        try {
            createCount = Integer.parseInt(data[13]);
        } catch(Exception e1) {}

        try {
            updateCount = Integer.parseInt(data[14]);
        } catch(Exception e1) {}

        try {
            skipCount = Integer.parseInt(data[15]);
        } catch(Exception e1) {}

        try {
            errorCount = Integer.parseInt(data[16]);
        } catch(Exception e1) {}

        try {
            warningCount = Integer.parseInt(data[17]);
        } catch(Exception e1) {}

        try {
            attachMigCount = Integer.parseInt(data[18]);
        } catch(Exception e1) {}

        try {
            attachErrorCount = Integer.parseInt(data[19]);
        } catch(Exception e1) {}

        try {
            attachWarnCount = Integer.parseInt(data[20]);
        } catch(Exception e1) {}

        try {
            deleteCount = Integer.parseInt(data[21]);
        } catch(Exception e1) {}

        // Entry is an inner class, so it needs a ReportHistory instance, which the singleton
        // supplies; the entry is not added to the history here. The last three arguments reorder
        // columns 12, 10 and 11 into the constructor's scheduled, start, end order.
        return ReportHistory.getInstance().new Entry(
                data[2],
                data[3],
                data[4],
                data[5],
                projectVersion,
                data[7],
                data[8],
                data[9],
                createCount,
                updateCount,
                skipCount,
                errorCount,
                warningCount,
                deleteCount,
                attachMigCount,
                attachErrorCount,
                attachWarnCount,
                data[12],
                data[10],
                data[11]
        );
    }
}
