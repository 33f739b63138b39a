package norterex;

import org.jetbrains.annotations.NotNull;

/** The clone of a tab's repository as RepoControls hands it out: progress into the clone pane, the opening after it. */
final class CloneAction implements CloneOperation {
    @NotNull
    private final RepoControls owner;
    @NotNull
    private final OpenKind kind;
    @NotNull
    private final Runnable onOpened;
    @NotNull
    private final RepoControls controls;

    CloneAction(@NotNull RepoControls owner, @NotNull OpenKind kind, @NotNull Runnable onOpened, @NotNull RepoControls controls) {
        this.owner = owner;
        this.kind = kind;
        this.onOpened = onOpened;
        this.controls = controls;
    }

    @Override
    public void started(@NotNull ProgressSink progress) {
        owner.startClone(progress);
    }

    @Override
    public void finished() {
        Cleanup.assertEdt();
        Check.check(controls.openKind == kind);
        if (controls.disposed) {
            return;
        }
        controls.ready = true;
        onOpened.run();
    }
}
