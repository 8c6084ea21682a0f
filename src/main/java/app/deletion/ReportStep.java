/*
 * Records the outcome of each chunk. It writes a chunk summary to the execution's summary sink
 * when counts changed, writes one report row per target entry through a filtered report writer
 * when reporting is enabled, and tallies entry statuses. The error, warning, skip, created,
 * updated and other counters accumulate over the run until reset. errorTotal and warningTotal are
 * cleared by setTarget, so hasIssues and getSummary describe the current chunk only. setTarget
 * must be called before execute.
 */
package app.deletion;

import diagnostics.Logger.LogLevel;
import mapping.DataMappingDefinition;
import migration.error.MigrationException;
import migration.error.MigrationException.ErrorLevel;
import migration.report.FilteredReport;
import migration.report.SummaryReport;
import records.Record;
import records.RecordSet;
import app.execution.Execution.ExecutionCounts;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ReportStep extends EntryStep
{
    private static SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

    public RecordSet reportTarget;

    public final String sourceName;

    public final String targetName;

    /**
     * Null when the settings disable the migration report; no rows are written then.
     */
    protected FilteredReport reportWriter;
    protected SummaryReport reportSink;

    public int errorCount = 0;
    public int skipCount = 0;
    public int warningCount = 0;
    public int updateCount = 0;
    public int createCount = 0;
    public int otherCount = 0;
    public int errorTotal = 0;
    public int warningTotal = 0;

    public ReportStep(DataMigrateStep parentStep, DataMappingDefinition definition) throws Exception
    {
        super(parentStep, StepType.REPORT, definition);
        sourceName = definition.getSourceForm();
        targetName = definition.getTargetForm();
        initCounters();
    }

    /**
     * Zeroes every counter and fetches the summary sink and report writer again, re-applying the
     * configured filter level; the constructor and reset both use it.
     */
    private void initCounters() throws Exception
    {
        errorCount = 0;
        skipCount = 0;
        warningCount = 0;
        updateCount = 0;
        createCount = 0;
        otherCount = 0;
        errorTotal = 0;
        warningTotal = 0;

        reportSink = context.getSourceDmlCache();

        if (migrationOptions.isWriteMigrateReport())
        {
            reportWriter = parentStep.getReader();
            reportWriter.setFilterLevel( migrationOptions.getMigrateReportLevel());
        }
        else
        {
            reportWriter = null;
        }
    }

    /**
     * Per-chunk totals restart here while the cumulative counters keep running.
     */
    public void setTarget(RecordSet tgt)
    {
        reportTarget = tgt;
        errorTotal = 0;
        warningTotal = 0;
    }

    @Override
    public double getItemWeight()
    {
        return 0.01;
    }

    @Override
    public boolean execute() throws Exception
    {
        // The summary is written only when the chunk's counts show changes; buildReportRecord is
        // called a second time for the write, rebuilding the figures from the same per-batch
        // counters.
        if (reportSink != null)
        {
            ExecutionCounts es = parentStep.buildReportRecord();
            if (es.hasChanges())
            {
                reportSink.writeSummary(definition.getIdentifier(),
                        sourceName,
                        targetName,
                        "Chunk "+Integer.toString(parentStep.getChunkIndex()+1),
                        parentStep.buildReportRecord());
            }
        }

        // Requires reportTarget to be set; DataMigrateStep runs this step only after setTarget
        // with a non-null set.
        for (Record entry : reportTarget.entryList())
        {
            try
            {
                if (reportWriter != null)
                {
                    String timestamp = entry.getCreatedAt();
                    // Entries without a creation time are stamped with the current local time in
                    // yyyy/MM/dd HH:mm:ss form.
                    if (timestamp == null)
                    {
                        timestamp = timestampFormat.format(new Date());
                    }
                    reportWriter.writeEntry(timestamp,
                            entry.getKeyRef(),
                            entry.getEntryId(),
                            entry.getStatus(),
                            entry.getResult().getAction(),
                            entry.getMessage());
                }
            }
            catch(Exception ex)
            {
                // A failed row write is logged and skipped, so the status tally below still counts
                // the entry.
                getLogger().log(LogLevel.ERROR, "Failed to write report entry for %s%n%s", entry.getKeyRef(), ex.getMessage());
            }
            switch (entry.getStatus())
            {
                case ERROR:
                    errorCount++;
                    errorTotal++;
                    break;
                case SKIP:
                case DUPLICATE:
                    skipCount++;
                    break;
                // WARNING falls through to VALID, so a warning entry is also counted by its
                // action: a WARNING entry with action UPDATED raises warningCount, warningTotal
                // and updateCount by one each.
                case WARNING:
                    warningCount++;
                    warningTotal++;
                case VALID:
                    switch (entry.getResult().getAction())
                    {
                        case CREATED:
                            createCount++;
                            break;
                        case UPDATED:
                            updateCount++;
                            break;
                        default:
                            otherCount++;
                            break;
                    }
                    break;
                // Any other status is not counted.
                default:
                    break;
            }
        }
        return true;
    }

    @Override
    protected MigrationException createException(ErrorLevel eType, String msg, String id, Throwable source)
    {
        return buildException(eType, getStepName(), msg, sourceName, targetName, id, source);
    }

    @Override
    public String getStepName()
    {
        return "Report";
    }

    /**
     * Cumulative created plus updated entries; DataMigrateStep stops in trace mode once this
     * reaches 50.
     */
    public int getWrittenCount()
    {
        return updateCount + createCount;
    }

    /**
     * Example: 1 error and 2 warnings give "1 error and 2 warnings", and no issues give an empty
     * string.
     */
    public String getSummary()
    {
        StringBuilder str = new StringBuilder(50);
        if (errorTotal > 0)
        {
            str.append(errorTotal).append((errorTotal==1) ? " error":" errors");
        }
        if (warningTotal > 0)
        {
            if (errorTotal > 0)
               str.append(" and ");
            str.append(warningTotal).append((warningTotal==1) ? " warning":" warnings");
        }
        return str.toString();
    }

    public boolean hasIssues()
    {
        return errorTotal > 0 || warningTotal > 0;
    }
    public boolean hasErrors()
    {
        return errorTotal > 0;
    }
    public boolean hasWarnings()
    {
        return warningTotal > 0;
    }

    @Override
    protected void cleanup()
    {
        reportTarget = null;
    }

    @Override
    public void reset() throws Exception
    {
        super.reset();
        initCounters();
    }

    @Override
    public boolean isEntryBased()
    {
        return true;
    }
}
