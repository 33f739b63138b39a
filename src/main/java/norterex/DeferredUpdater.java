package norterex;

import org.eclipse.swt.widgets.Control;

/** Runs a view's update once, later on the UI thread, however often it is scheduled before that. */
final class DeferredUpdater implements LineListener {
    private Runnable task;
    private Control owner;
    private boolean scheduled;

    /** The update to run and the control whose disposal cancels it. */
    void setTask(Runnable task, Control owner) {
        this.task = task;
        this.owner = owner;
    }

    /** A line inserted or deleted: the update runs. */
    @Override
    public void onInsert(int line) {
        schedule();
    }

    @Override
    public void onDelete(int line) {
        schedule();
    }

    void schedule() {
        if (scheduled || task == null) {
            return;
        }
        scheduled = true;
        Cleanup.asyncExec(() -> {
            scheduled = false;
            if (!owner.isDisposed()) {
                task.run();
            }
        }, owner);
    }
}
