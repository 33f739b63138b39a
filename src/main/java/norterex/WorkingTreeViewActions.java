package norterex;

import java.util.List;
import java.util.function.Supplier;

import com.miratra.norterex.ActionIds;
import com.miratra.norterex.AppContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The View menu's toggles of what the working-tree files pane lists besides the changed files (FilesTab's toggles of
 * the same ids): Show Untracked, Ignored, Unchanged, Assume-Unchanged and Skip-Worktree Files, checked as the settings say, switching the shown tab's
 * sidebar check box of that kind; Separate Working Tree and Index, which lists a partly staged file as two rows.
 */
final class WorkingTreeViewActions {
    private static final java.util.Map<WorkingTreeSettings.Shown, Event2> SHOWN_IDS = java.util.Map.of(
            WorkingTreeSettings.Shown.UNTRACKED, ActionIds.viewUnversioned,
            WorkingTreeSettings.Shown.IGNORED, ActionIds.viewIgnored,
            WorkingTreeSettings.Shown.UNCHANGED, ActionIds.viewUnchanged,
            WorkingTreeSettings.Shown.ASSUME_UNCHANGED, ActionIds.viewUnchangedAssumed,
            WorkingTreeSettings.Shown.SKIP_WORKTREE, ActionIds.viewSkipped);
    private static final java.util.Map<Event2, String> UNAVAILABLE = java.util.Map.of(
            ActionIds.viewRecursive, "Show Files Recursively",
            ActionIds.viewRenameSource, "Show Rename Sources",
            ActionIds.viewFromSubmodules, "Show Files from Submodules");

    private WorkingTreeViewActions() {
    }

    @NotNull
    static List<Action2> create(@NotNull AppContext app, @NotNull Supplier<RepoControls> shown) {
        return List.of(create(app, shown, "Show Untracked Files", WorkingTreeSettings.Shown.UNTRACKED, ActionIds.viewUnversioned),
                       create(app, shown, "Show Ignored Files", WorkingTreeSettings.Shown.IGNORED, ActionIds.viewIgnored),
                       create(app, shown, "Show Unchanged Files", WorkingTreeSettings.Shown.UNCHANGED, ActionIds.viewUnchanged),
                       create(app, shown, "Show Assume-Unchanged Files", WorkingTreeSettings.Shown.ASSUME_UNCHANGED, ActionIds.viewUnchangedAssumed),
                       create(app, shown, "Show Skip-Worktree Files", WorkingTreeSettings.Shown.SKIP_WORKTREE, ActionIds.viewSkipped),
                       createSeparate(app, shown));
    }

    /**
     * The same toggles in the working-tree window's Files tab (its View drop-down, FilesTab): they switch the window's
     * sidebar boxes and list its files again. Files from Submodules, Files Recursively and Rename Sources are listed as
     * the standard window's View menu lists them, disabled: the files pane has no such rows.
     */
    @NotNull
    static List<Action2> create(@NotNull AppContext app, @NotNull InfoPanel info, @NotNull Runnable relist) {
        final List<Action2> toggles = new java.util.ArrayList<>();
        for (Action2 action : create(app, () -> null)) {
            final Event2 id = action.getId();
            final Action2 toggle = new Action2(action.getText()) {
                @Override
                public boolean isChecked() {
                    return action.isChecked();
                }

                @Override
                protected void execute() {
                    if (id == ActionIds.viewSeparateWtAndIndex) {
                        app.getWorkingTreeSettings().setSeparated(!app.getWorkingTreeSettings().isSeparated());
                    } else {
                        for (WorkingTreeSettings.Shown kind : WorkingTreeSettings.Shown.values()) {
                            if (id == SHOWN_IDS.get(kind)) {
                                info.setShown(kind, !app.getWorkingTreeSettings().isShown(kind));
                            }
                        }
                    }
                    relist.run();
                }
            };
            toggle.setCheckable(true);
            toggle.bindTo(id);
            toggles.add(toggle);
        }
        for (Event2 id : new Event2[]{ActionIds.viewRecursive, ActionIds.viewRenameSource, ActionIds.viewFromSubmodules}) {
            final Action2 none = new Action2(UNAVAILABLE.get(id)) {
                @Override
                protected boolean isEnabled() {
                    return false;
                }

                @Override
                protected void execute() {
                }
            };
            none.setCheckable(true);
            none.bindTo(id);
            toggles.add(none);
        }
        return toggles;
    }

    // View > Separate Working Tree and Index: a partly staged file listed as its index row and its work tree row
    @NotNull
    private static Action2 createSeparate(@NotNull AppContext app, @NotNull Supplier<RepoControls> shown) {
        final Action2 action = new Action2("Separate Working Tree and Index") {
            @Override
            protected boolean isEnabled() {
                final RepoControls controls = shown.get();
                return controls != null && !controls.disposed;
            }

            @Override
            public boolean isChecked() {
                return app.getWorkingTreeSettings().isSeparated();
            }

            @Override
            protected void execute() {
                final RepoControls controls = shown.get();
                if (controls != null && !controls.disposed) {
                    app.getWorkingTreeSettings().setSeparated(!app.getWorkingTreeSettings().isSeparated());
                    controls.refreshFiles();
                }
            }
        };
        action.setCheckable(true);
        action.bindTo(ActionIds.viewSeparateWtAndIndex);
        return action;
    }

    @NotNull
    private static Action2 create(@NotNull AppContext app, @NotNull Supplier<RepoControls> shown, @NotNull String text,
                                  @NotNull WorkingTreeSettings.Shown kind, @NotNull Event2 id) {
        final Action2 action = new Action2(text) {
            @Override
            protected boolean isEnabled() {
                return getControls() != null;
            }

            @Override
            public boolean isChecked() {
                return app.getWorkingTreeSettings().isShown(kind);
            }

            @Override
            protected void execute() {
                final RepoControls controls = getControls();
                if (controls != null) {
                    controls.setShown(kind, !app.getWorkingTreeSettings().isShown(kind));
                }
            }

            // the shown tab's controls, none while none is shown or it is closing
            @Nullable
            private RepoControls getControls() {
                final RepoControls controls = shown.get();
                return controls != null && !controls.disposed ? controls : null;
            }
        };
        action.setCheckable(true);
        action.bindTo(id);
        return action;
    }
}
