/*
 * Named action that, on execute, builds a TaskJob from the owner's host window and its context,
 * this task context and listener, and the owner's model and reporter, then starts it with a
 * RunTaskCallback.
 */
package norterex;

class RunTask extends Action2 {
    final TaskContext context;
    final TaskListener listener;
    final CommitController owner;
    
    RunTask(final CommitController owner, final String name, final TaskContext context, final TaskListener listener) {
        super(name);
        this.owner = owner;
        this.context = context;
        this.listener = listener;
    }
    
    @Override
    protected void execute() {
        final TaskJob job = new TaskJob(this.owner.host.window, this.owner.host.window.getContext(), this.context, this.listener, this.owner.model, this.owner.reporter);
        job.start(new RunTaskCallback(this, job));
    }
}
