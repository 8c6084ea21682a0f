package migration.report;

import diagnostics.CsvReader;
import mapping.Project;
import app.execution.Execution.ExecutionCounts;

import java.io.File;

/**
 * Manages the summary report for a migration.
 */
public class SummaryReport extends CsvReader {

    private static final String[] headers = {
            "MAPPING IDENTIFIER", "SOURCE_FORM", "TARGET_FORM", "CHUNK", "CREATED", "UPDATED", "SKIPPED", "ERRORS",
            "WARNINGS", "ATTACHMENTS", "ATTACHMENE ERRORS", "ATTACHMENT WARNINGS", "DELETIONS"};

    public SummaryReport(Project project, String executionIdentifier) throws Exception {
        super(project.getPrimaryCsvFile(executionIdentifier), false, true, headers);

        File file = new File(filePath);
        if (file.exists()) {
            throw new Exception(String.format(
                    "Migration report file %s already exists and should not be overwritten", filePath));
        }
        if (!file.getParentFile().exists())
            file.getParentFile().mkdirs();
        file.createNewFile(); // Create the file to determin if access is possible
        file.delete();
    }

    /**
     * Write the summary for a mapping data definition.
     *
     * @param dmdIdentifier The identifier for the mapping data definition.
     * @param sourceForm    The source form, if applicable.
     * @param targetForm    The target form.
     * @param chunk         The execution data chunk, if specified.
     * @param summaryCounts The summary data for the exeution.
     * @throws Exception
     */
    public void writeSummary(
            String dmdIdentifier,
            String sourceForm,
            String targetForm,
            String chunk,
            ExecutionCounts summaryCounts
    ) throws Exception {
        writeRecord(new String[]{
                dmdIdentifier,
                sourceForm,
                targetForm,
                chunk,
                Integer.toString(summaryCounts.getInserts()),
                Integer.toString(summaryCounts.getUpdates()),
                Integer.toString(summaryCounts.getCreates()),
                Integer.toString(summaryCounts.getDeletes()),
                Integer.toString(summaryCounts.getMerges()),
                Integer.toString(summaryCounts.getMatches()),
                Integer.toString(summaryCounts.getIgnores()),
                Integer.toString(summaryCounts.getFailures()),
                Integer.toString(summaryCounts.getSkips())
        });
    }
}
