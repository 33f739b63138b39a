/*
 * BackgroundJob whose execute runs the given Runnable; the field is set before the superclass
 * constructor runs.
 */
package norterex;

class RunnableJob extends BackgroundJob {
    final Runnable action;

    RunnableJob(CommitGraphController repository, int level, boolean loading, EdtExecutor maybeEdt, Runnable action) {
        this.action = action;
        super(level, loading, maybeEdt);
    }

    @Override
    protected void execute() {
        action.run();
    }
}
