package norterex;

import java.nio.file.Path;
import java.util.List;
import java.util.function.Supplier;

import com.miratra.norterex.ActionIds;
import com.miratra.norterex.AppContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Show Changes, Compare with Working Tree and Save As on the file the shown tab's changes pane shows (the commit-files
 * pane's selected file; Show Changes also on Local Files' one): compared in the compare tool Preferences > Compare Tools
 * sets for its name, else in the built-in changes view; saved as of its commit.
 */
final class FileCompareActions {
    @NotNull
    private final AppContext app;
    @NotNull
    private final StateProvider stateProvider;
    @NotNull
    private final ErrorReporter reporter;
    @NotNull
    private final Supplier<RepoControls> shownTab;

    FileCompareActions(@NotNull AppContext app, @NotNull StateProvider stateProvider, @NotNull ErrorReporter reporter,
                       @NotNull Supplier<RepoControls> shownTab) {
        this.app = app;
        this.stateProvider = stateProvider;
        this.reporter = reporter;
        this.shownTab = shownTab;
    }

    @NotNull
    List<Action2> createActions() {
        final Action2 showChanges = create("Show Changes", ActionIds.showChanges, true, (tab, sides) -> {
            if (!compare(tab, sides.get(0), sides.get(1))) {
                (stateProvider.getMode() == ViewType.wt ? tab.getWtChanges().getControl() : tab.getGraphChanges().getControl()).setFocus();
            }
        });
        final Action2 compareWithWorkingTree = create("Compare with Working Tree", ActionIds.compareWithWorkingTree, false, (tab, sides) -> {
            if (!compare(tab, sides.get(1), new CompareTools.Side(null, sides.get(1).path()))) {
                tab.getGraphChanges().compareWithWorkingTree();
                tab.getGraphChanges().getControl().setFocus();
            }
        });
        final Action2 saveAs = create("Save As...", ActionIds.saveAs, false, (tab, sides) -> {
            final Path root = tab.getGraphChanges().getRepository().getPath();
            FileChooser.create(null, sides.get(1).path().getName(), "Save As").show(null, reporter, target -> run(() -> tools().write(root, sides.get(1), target)));
        });
        return List.of(showChanges, compareWithWorkingTree, saveAs);
    }

    // starts the tool set for the file's name on the two versions; false where none is set
    private boolean compare(@NotNull RepoControls tab, @NotNull CompareTools.Side left, @NotNull CompareTools.Side right) {
        final CompareTools tools = tools();
        final String command = tools.find(right.path().getName());
        if (command == null) {
            return false;
        }
        final Path root = (stateProvider.getMode() == ViewType.wt ? tab.getWtChanges().getRepository() : tab.getGraphChanges().getRepository()).getPath();
        run(() -> tools.start(command, root, tools.file(root, left), tools.file(root, right)));
        return true;
    }

    @NotNull
    private CompareTools tools() {
        return new CompareTools(app.getConfig().getGeneralSettings().getCompareTools(), app.getConfig().getGitSettings().getExecutableOrDefault());
    }

    // runs the job in the background; a failure shows in an error dialog
    private void run(@NotNull Job job) {
        app.getExecutor().execute(() -> {
            try {
                job.run();
            } catch (Exception e) {
                Cleanup.asyncExec(() -> ErrorDialogs.showError(e instanceof RepositoryException re ? re : new RepositoryException(e), false, reporter));
            }
        });
    }

    // an action on the shown pane's two versions of its file: Local Files' pane too where inWorkingTree says so
    @NotNull
    private Action2 create(@NotNull String text, @NotNull Event2 id, boolean inWorkingTree, @NotNull FileJob job) {
        final Action2 action = new Action2(text) {
            @Override
            protected void execute() {
                final List<CompareTools.Side> sides = sides();
                if (sides != null) {
                    job.run(shownTab.get(), sides);
                }
            }

            @Override
            protected boolean isEnabled() {
                return (inWorkingTree || stateProvider.getMode() != ViewType.wt) && sides() != null;
            }
        };
        action.bindTo(id);
        return action;
    }

    @Nullable
    private List<CompareTools.Side> sides() {
        final RepoControls tab = shownTab.get();
        return tab == null ? null : stateProvider.getMode() == ViewType.wt ? tab.getWtChanges().getShownSides() : tab.getGraphChanges().getShownSides();
    }

    private interface Job {
        void run() throws Exception;
    }

    private interface FileJob {
        void run(@NotNull RepoControls tab, @NotNull List<CompareTools.Side> sides);
    }
}
