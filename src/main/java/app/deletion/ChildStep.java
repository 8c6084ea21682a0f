/*
 * Abstract base for steps that run inside a DmdMigrationStep. The constructor reuses the parent's
 * execution context and mapping definition. Every logging and flush call is forwarded to a parent
 * method, so these steps keep no output channel of their own.
 */
package app.deletion;

public abstract class ChildStep extends MigrationStep2
{
    protected final DmdMigrationStep parentStep;

    @Override
    public abstract double getWeight();

    public ChildStep(DmdMigrationStep parentStep, StepType type) throws Exception
    {
        super(parentStep.context, type, parentStep.definition);
        this.parentStep = parentStep;
    }

    public void log(String msg)
    {
        parentStep.reportProgress(msg);
    }

    public void logWarning(String msg)
    {
        parentStep.reportStatus(msg);
    }

    protected void logInfo(String msg)
    {
        parentStep.abortWith(msg);
    }

    protected void logError(String msg)
    {
        parentStep.failWithMessage(msg);
    }

    protected void logDebug(String msg)
    {
        parentStep.logMessage(msg);
    }

    protected void flush()
    {
        parentStep.finishProgress();
    }
}
