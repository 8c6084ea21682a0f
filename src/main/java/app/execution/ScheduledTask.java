package app.execution;

/**
 * Task that initialises the execution in a background thread and optionally
 * schedules it on completion.
 */
public class ScheduledTask extends ExecutionTask {

    final boolean scheduleOnCompletion;
    
    
    /**
     * Starts the task in a daemon thread
     * @param execution to initialise
     * @param progressTracker 
     * @param scheduleOnCompletion true to schedule this execution after task completion
     * @return new task for the execution
     * @throws Exception if task cannot start
     */
    public static ScheduledTask startTask(Execution execution, ProgressTracker progressTracker, boolean scheduleOnCompletion) throws Exception {
        ScheduledTask task = new ScheduledTask(execution, progressTracker, scheduleOnCompletion);
        Thread th;
        th = new Thread(task);
        th.setDaemon(true);
        th.start();
        return task;
    }

    public ScheduledTask(Execution execution, ProgressTracker progressTracker, boolean scheduleOnCompletion) throws Exception {
        super(execution, progressTracker);
        this.scheduleOnCompletion = scheduleOnCompletion;
    }

    @Override
    protected Object call() throws Exception {
        execution.runPreExecutionChecks(this, progressModel, scheduleOnCompletion);
        return execution.isStartable();
    }


}
