package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * The clone of a tab's repository as the tab hands it out, forwarding what happens to the tab's clone pane: the start
 * (after the tab's task host started) and its progress as events, a failure to the pane; once done, the tab opens.
 */
abstract class ForwardingBase implements CloneOperation {
    @NotNull
    private final TaskHost task;
    @NotNull
    private final Runnable onOpened;
    @NotNull
    private final RepoControls controls;

    ForwardingBase(@NotNull TaskHost task, @NotNull Runnable onOpened, @NotNull RepoControls controls) {
        this.task = task;
        this.onOpened = onOpened;
        this.controls = controls;
    }

    public abstract void dispatchEvent(@NotNull TaskEvent event);

    @NotNull
    public abstract TaskModel getModel();

    protected abstract void handleAction(@NotNull RepositoryException failure);

    @Override
    public void started(@NotNull ProgressSink progress) {
        task.startHost();
        dispatchEvent(new TaskEvent("started"));
    }

    @Override
    public void failed(@NotNull RepositoryException failure) {
        handleAction(failure);
        // the tab makes way as after a clone; the dialog tells git's reason
        onOpened.run();
        final String details = failure.getUserDetails();
        controls.cloneTask.ended(details != null && !details.isEmpty() ? details : String.valueOf(failure.getMessage()));
    }

    @Override
    public void finished() {
        Cleanup.assertEdt();
        if (!controls.disposed) {
            controls.ready = true;
            onOpened.run();
        }
        controls.cloneTask.ended(null);
    }
}
