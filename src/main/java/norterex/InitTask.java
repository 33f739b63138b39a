/*
 * Carries one tab's initialization: run hands the command to the tab's action handler, and
 * finished, on the UI thread, marks the tab ready and runs the opening callback.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

/** The initialization of a tab's repository as RepoControls hands it out: the opening once the repository exists. */
final class InitTask implements InitOperation {
    @NotNull
    private final RepoControls owner;
    @NotNull
    private final OpenKind kind;
    @NotNull
    private final Runnable onOpened;
    @NotNull
    private final RepoControls controls;

    InitTask(@NotNull RepoControls owner, @NotNull OpenKind kind, @NotNull Runnable onOpened, @NotNull RepoControls controls) {
        this.owner = owner;
        this.kind = kind;
        this.onOpened = onOpened;
        this.controls = controls;
    }

    @Override
    public void finished() {
        Cleanup.assertEdt();
        // The task must belong to the controls it was made for, and their open kind must still be
        // the one it was created with.
        Check.check(controls.openKind == kind && owner == controls);
        // A tab closed while initialization ran is neither marked ready nor opened.
        if (controls.disposed) {
            return;
        }
        controls.ready = true;
        onOpened.run();
    }

    @Override
    public void run(@NotNull ViewFactory command) {
        controls.getActionHandler().execute(command);
    }
}
