package norterex;

import org.jetbrains.annotations.NotNull;

/** Runs on the UI thread when a RunTask's job has ended: a failed commit shows git's error in the program's dialog. */
final class RunTaskCallback implements Runnable {
    @NotNull
    private final RunTask task;
    @NotNull
    private final TaskJob job;

    RunTaskCallback(@NotNull RunTask task, @NotNull TaskJob job) {
        this.task = task;
        this.job = job;
    }

    @Override
    public void run() {
        final String failure = job.getFailure();
        if (failure != null) {
            ErrorDialogs.showError("stdCommitFailed", task.getText(), "The commit failed.", failure, false, job.getReporter());
        }
    }
}
