/*
 * Runs one mapping's data migration in chunks, each chunk passing through a fixed pipeline: read
 * source records, transform them, apply updates to the target, optionally migrate attachments,
 * then report on the target entries. It owns the child steps and the chunk counters (entries
 * processed, total entries, chunk index) that EntryStep subclasses read to compute their own
 * progress. Overall progress is the weighted average of the children's progress. Chunk-aware
 * logging prefixes messages with the chunk name before passing them to the parent step. cleanup
 * and reset fan out to every child that exists.
 */
package app.deletion;

import app.execution.Execution;
import app.execution.Execution.ExecutionCounts;
import app.execution.MappingOutcome;
import migration.error.MigrationException;
import migration.error.MigrationException.ErrorLevel;
import migration.report.FilteredReport;

import java.util.Map;

public class DataMigrateStep extends ChildStep
{
    public DataRetrieveStep readStep;
    public TransformStep writeStep;
    public UpdateStep mappingStep;
    /**
     * Null when MigrationStep.needsMigration reports no attachment work; every use in this class
     * is null-checked.
     */
    public MigrationStep attachments;
    public ReportStep reportStep;

    // Progress Tracking
    private int cachedChunkSize = 0;
    /**
     * Number of chunks finished so far, and so the 0-based index of the chunk in progress; it
     * advances only when a chunk completes without throwing.
     */
    protected int chunkCount = 0;
    /**
     * Source record count taken from readStep at the start of execute; 0 makes
     * EntryStep.computeFraction report full progress.
     */
    protected int totalEntries = 0;
    boolean noMoreRecords = false;
    boolean evaluationLimitHit = false;
    protected final double totalWeight;
    /**
     * Entries read in completed chunks; EntryStep adds the in-chunk count to this when computing
     * its fraction.
     */
    protected int entriesProcessed = 0;

    public Map<String, MappingOutcome> entryMap;

    public DataMigrateStep(DmdMigrationStep parentStep) throws Exception
    {
        super(parentStep, StepType.MIGRATION);

        readStep = new DataRetrieveStep(this, definition);
        writeStep = new TransformStep(this, definition);
        mappingStep = new UpdateStep(this, definition, writeStep.getMappedFieldNames());
        entryMap = mappingStep.getMigrationRecords();
        if (MigrationStep.needsMigration(targetConnection, definition))
        {
            attachments = MigrationStep.create(this, definition);
        }
        reportStep = new ReportStep(this, definition);

        // Computed once here, with attachments contributing 0 when absent; computeProgress divides
        // by this total.
        totalWeight = readStep.getItemWeight() +
                writeStep.getItemWeight() +
                mappingStep.getItemWeight() +
                reportStep.getItemWeight() +
                (attachments == null ? 0:attachments.getItemWeight());
    }

    @Override
    public double getWeight()
    {
        return 10;
    }

    /**
     * Resolved lazily: a positive chunk size on the definition wins, otherwise the application
     * default is used, and trace mode caps the result at 50. Example: definition 0, default 500,
     * trace on gives 50. If both sources yield 0 the cache stays 0 and is resolved again on every
     * call.
     */
    public int getChunkSize()
    {
        if (cachedChunkSize == 0)
        {
            if (definition.getMigrationChunkSize()<=0)
            {
                cachedChunkSize = migrationOptions.getMigrateChunkSize();
            }
            else
            {
                cachedChunkSize = definition.getMigrationChunkSize();
            }
        }

        if (context.traceEnabled && cachedChunkSize > 50)
        {
            cachedChunkSize = 50;
        }
        return cachedChunkSize;
    }

    /**
     * True once any chunk has finished, or before the first chunk when the total exceeds one
     * chunk. Example: 120 entries with chunk size 50 gives true from the start, so log prefixes
     * "Chunk 1"; 30 entries gives false until a chunk completes.
     */
    public boolean hasMoreChunks()
    {
        return chunkCount > 0 || (totalEntries > 0 && totalEntries > getChunkSize());
    }

    /**
     * Builds counts for the current chunk from the per-batch counters of the update and attachment
     * steps; fillReport uses the cumulative counters in the same slots. ReportStep calls this to
     * decide whether to write a chunk summary.
     */
    public ExecutionCounts buildReportRecord()
    {
        ExecutionCounts es = context.new ExecutionCounts();
        if (mappingStep != null)
        {
            es.addInserts(mappingStep.batchCreatedCount);
            es.addUpdates(mappingStep.batchUpdatedCount);
            es.addDeletes(mappingStep.batchErrorCount);
            es.addCreates(mappingStep.batchSkippedCount);
            es.addMerges(mappingStep.batchWarningCount);
        }

        if (attachments != null)
        {
            es.addMatches(attachments.addedCount);
            es.addIgnores(attachments.unmigratedCount);
            es.addFailures(attachments.skippedCount);
        }
        return es;
    }

    @Override
    public boolean execute() throws Exception
    {
        // Flags are cleared so a run after reset starts a fresh loop; totalEntries is re-read here
        // rather than in reset.
        noMoreRecords = false;
        evaluationLimitHit = false;

        totalEntries = readStep.getTotalRecords();
        try
        {
            // Loops until readStep signals the source is exhausted or, in trace mode, 50 or more
            // entries have been created or updated across all chunks.
            do
            {
                noMoreRecords = processChunk();

                if (context.traceEnabled && reportStep.getWrittenCount() >= 50)
                {
                    evaluationLimitHit = true;
                    logInfo(String.format("[%s] Evaluation limit reached. Further entries will not be processed", definition.getIdentifier()));
                }
            }
            while (!noMoreRecords && !evaluationLimitHit);
        }
        catch (Exception ex)
        {
            throw ex;
        }
        progress.setValue(1);

        // A null message gets no chunk prefix, but progress is still refreshed from
        // computeProgress before the null reaches the parent's reportProgress.
        log((String)null);
        return true;
    }

    /**
     * Returns true when the read step reports no further source records. The steps run strictly in
     * order because each consumes the previous output: the read result set feeds the transform,
     * whose source and target tables feed the update and attachment steps.
     */
    private boolean processChunk() throws Exception
    {
        boolean noMoreSourceRecords = false;
        try
        {
            super.log(String.format("%s: Started", getChunkName()));
            readStep.initResultSet();
            noMoreSourceRecords = readStep.execute();

            writeStep.setSourceTable(readStep.getResultSet());

            writeStep.execute();

            mappingStep.setEntries(writeStep.getSourceTable(), writeStep.getTargetTable());
            mappingStep.execute();

            if (attachments != null)
            {
                MigrationStep.prepare(attachments, writeStep.getSourceTable(), writeStep.getTargetTable());
                attachments.execute();
            }
        }
        finally
        {
            // Runs in finally so entries already written are still reported when a later step
            // throws; it is skipped when the update step produced no target entries.
            if (mappingStep.getTargetEntries() != null)
            {
                reportStep.setTarget(mappingStep.getTargetEntries());
                reportStep.execute();
            }
        }
        // Reached only on success, so a failed chunk leaves entriesProcessed and chunkCount
        // unchanged.
        entriesProcessed += readStep.getResultSet().size();
        progress.setValue(computeProgress());
        log(String.format("Finished %s", (reportStep.hasIssues() ? "With Errors or Warnings" : "")));
        // Incremented after the final log so that message still names this chunk; the first chunk
        // logs as "Chunk 1" while chunkCount is still 0.
        chunkCount++;

        return noMoreSourceRecords;
    }

    @Override
    protected MigrationException createException(ErrorLevel eType, String msg, String id, Throwable source)
    {
        // Errors carry this step's name and the definition's source and target forms.
        return buildException(eType, getStepName(), msg, definition.getSourceForm(), definition.getTargetForm(), id, source);
    }

    @Override
    public String getStepName()
    {
        return "Data Migrate";
    }

    @Override
    protected void cleanup()
    {
        if (readStep != null)
        {
            readStep.cleanup();;
        }
        if (writeStep != null)
        {
            writeStep.cleanup();;
        }
        if (mappingStep != null)
        {
            mappingStep.cleanup();;
        }
        if (attachments != null)
        {
            attachments.cleanup();;
        }
        if (reportStep != null)
        {
            reportStep.cleanup();;
        }

        entryMap = null;
    }

    @Override
    public void reset() throws Exception
    {
        super.reset();

        if (readStep != null)
        {
            readStep.reset();;
        }
        if (writeStep != null)
        {
            writeStep.reset();;
        }
        if (mappingStep != null)
        {
            mappingStep.reset();;
        }
        if (attachments != null)
        {
            attachments.reset();;
        }
        if (reportStep != null)
        {
            reportStep.reset();;
        }

        entriesProcessed = 0;
        chunkCount = 0;
        noMoreRecords = false;
        evaluationLimitHit = false;
    }

    protected double computeProgress()
    {
        double p = 0;
        if (attachments == null)
        {
            p += (readStep.getItemWeight() * readStep.getProgress());
            p += (writeStep.getItemWeight() * writeStep.getProgress());
            p += (mappingStep.getItemWeight() * mappingStep.getProgress());
        }
        else
        {
            p += (readStep.getItemWeight() * readStep.getProgress());
            p += (writeStep.getItemWeight() * writeStep.getProgress());
            p += (mappingStep.getItemWeight() * mappingStep.getProgress());
            p += (attachments.getItemWeight() * attachments.getProgress());
        }
        return Double.min(1, (p / totalWeight));
    }

    public Map<String, MappingOutcome> getEntryMap()
    {
        return entryMap;
    }

    /**
     * Lets callers override the counters that EntryStep.computeFraction reads.
     */
    public void setTotalEntries(int count)
    {
        totalEntries = count;
    }

    public void setEntriesProcessed(int count)
    {
        entriesProcessed = count;
    }

    public int getChunkIndex()
    {
        return chunkCount;
    }

    /**
     * Supplies the parent's FilteredReport, which ReportStep uses as its per-entry report writer
     * when reporting is enabled.
     */
    public FilteredReport getReader() throws Exception
    {
        return parentStep.getLogger2();
    }

    public int getTotalEntries()
    {
        return totalEntries;
    }

    public int getEntriesProcessed()
    {
        return entriesProcessed;
    }

    /**
     * The label uses the 0-based index while getChunkName adds 1; after two finished chunks they
     * give "<id> Chunk 2" and "Chunk 3".
     */
    public String getChunkLabel()
    {
        return String.format("%s Chunk %d", definition.getIdentifier(), getChunkIndex());
    }
    public String getChunkName()
    {
        return String.format("Chunk %d", getChunkIndex()+1);
    }

    /**
     * Returns the shared Execution context, not parentStep.
     */
    public Execution getParentStep()
    {
        return context;
    }

    /**
     * Update-step progress text, followed by attachment results only when attachments migrated
     * anything or raised an error or warning.
     */
    public String getReportSummary()
    {
        StringBuilder str = new StringBuilder();
        str.append(mappingStep.describeProgress());
        if (attachments != null && (attachments.getMigratedCount() > 0 || attachments.getErrorCount() > 0 || attachments.getWarningCount() > 0 ))
        {
            str.append(" - ATTACHMENTS [");
            str.append(attachments.describeResults());
            str.append("]");
        }
        return str.toString();
    }

    @Override
    public void log(String msg)
    {
        progress.setValue(computeProgress());
        if (hasMoreChunks() && msg != null)
        {
            msg = String.format("%s: %s", getChunkName(), msg);
        }
        super.log(msg);
    }

    @Override
    public void logWarning(String msg)
    {
        super.logWarning(msg);
    }

    /**
     * Passes cumulative counters, rather than the per-batch ones used by buildReportRecord, into
     * the caller's counts object.
     */
    public void fillReport(ExecutionCounts es)
    {
        if (mappingStep != null)
        {
            es.addInserts(mappingStep.createdCount);
            es.addUpdates(mappingStep.updatedCount);
            es.addDeletes(mappingStep.errorCount);
            es.addCreates(mappingStep.skippedCount);
            es.addMerges(mappingStep.warningCount);
        }

        if (attachments != null)
        {
            es.addMatches(attachments.migratedCount);
            es.addIgnores(attachments.errorCount);
            es.addFailures(attachments.warningCount);
        }
    }
}
