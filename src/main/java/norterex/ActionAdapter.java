/*
 * Wraps a Runnable as a Task, so running the task runs it.
 */
package norterex;

class ActionAdapter extends Task {
    final Runnable task;

    ActionAdapter(final Runnable task) {
        this.task = task;
    }

    @Override
    protected void run() {
        this.task.run();
    }
}
