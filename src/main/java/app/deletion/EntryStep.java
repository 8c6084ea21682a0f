/*
 * Abstract base for the per-entry stages under a DataMigrateStep. It shares the parent's context,
 * reports progress as a fraction of the parent's entry totals, and routes every log call to a
 * parent logging method.
 */
package app.deletion;

import mapping.DataMappingDefinition;

public abstract class EntryStep extends MigrationStep2
{
    protected final DataMigrateStep parentStep;

    public EntryStep(DataMigrateStep parentStep, StepType type, DataMappingDefinition definition) throws Exception
    {
        super(parentStep.context, type, definition);
        this.parentStep = parentStep;
    }

    public abstract double getItemWeight();

    @Override
    public abstract boolean execute() throws Exception;

    public void updateProgress(int entriesCompleted, String msg)
    {
        progress.setValue(computeFraction(entriesCompleted));

        parentStep.log(msg);
    }

    public void logMessage(String msg)
    {
        parentStep.logWarning(msg);
    }

    /**
     * Adds this chunk's completed entries to those from earlier chunks; 100 processed plus 25
     * completed out of 250 gives 0.5. A total of 0 counts as done, and the result is capped at 1.
     */
    private double computeFraction(int entriesCompleted)
    {
        if (parentStep.totalEntries == 0)
        {
            return 1.0;
        }
        return Double.min(1.0, (((double)parentStep.entriesProcessed + entriesCompleted) / parentStep.totalEntries));
    }

    protected void logInfo(String msg)
    {
        parentStep.logInfo(msg);
    }

    protected void logWarning(String msg)
    {
        parentStep.logError(msg);
    }

    protected void logError(String msg)
    {
        parentStep.logDebug(msg);
    }

    protected void flush()
    {
        parentStep.flush();
    }
}
