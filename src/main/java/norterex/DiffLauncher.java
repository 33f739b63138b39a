package norterex;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Shows a commit's changes: the log window on the root's repository (or the working-tree window, as the mode says)
 * with the commit selected, its changes in the window's changes pane.
 */
final class DiffLauncher {
    private DiffLauncher() {
    }

    static void show(@NotNull BranchRef2 ref, @NotNull CommitId commit, @NotNull ConversationRef root,
                     @NotNull BranchActionsMenu.MenuWindow window, @NotNull TabMode mode) {
        final Repository5 repository = RepositoryLoader.load(root.getPath(), window.getApp().getState().getRepoMap());
        if (repository == null) {
            return;
        }
        if (mode == TabMode.wt) {
            final WorktreeTab tab = new WorktreeTab(window.getApp());
            tab.show();
            tab.addRepositories(Set.of(repository), repository, true, true);
            return;
        }
        LogTab.open(window.getApp(), Set.of(repository), repository).revealCommit(repository, commit);
    }
}
