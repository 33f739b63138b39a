package norterex;

import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The commit pane's commit flow (the pane's Commit action hands on to it): an empty message is refused; with files staged
 * there is nothing more to stage (EmptySetAction) and the index is committed; with nothing staged the selected files or all
 * changes are staged first, as CommitAllDialog asks (or as its remembered answer says). The commit runs as a TaskJob off the
 * UI thread (RunTask) and the pane's message empties once it succeeded; the tab's file monitor then refreshes the pane.
 */
final class CommitController {
    /** The commit pane's place: its window, the window's state (the tab's repository and files) and the pane. */
    static final class Host {
        @NotNull
        final Tab window;
        @NotNull
        final StateProvider state;
        @NotNull
        final WtCommitPanel pane;

        Host(@NotNull Tab window, @NotNull StateProvider state, @NotNull WtCommitPanel pane) {
            this.window = window;
            this.state = state;
            this.pane = pane;
        }
    }

    @NotNull
    final Host host;
    @NotNull
    final ErrorReporter reporter;
    // the commit RunTask runs: set when the files to stage are known
    CommitModel model;

    CommitController(@NotNull Tab window, @NotNull StateProvider state, @NotNull WtCommitPanel pane, @NotNull ErrorReporter reporter) {
        this.host = new Host(window, state, pane);
        this.reporter = reporter;
    }

    void commit() {
        final ViewState state = host.state.getViewState();
        final String message = host.pane.getMessage();
        if (state.event == null || state.details == null) {
            return;
        }
        if (message.isBlank()) {
            ErrorDialogs.showWarning("stdCommitMessageEmpty", CommitDialogs.getTitle(), "The commit message is empty.",
                    "Enter the message of the commit first.", false, reporter);
            return;
        }
        final Path root = state.event.getRepository().getPath();
        final Consumer<Set<WorkingTreeFile>> commitFiles = files -> {
            model = new CommitModel(root, message, files);
            new RunTask(this, "Commit", () -> host.window.getContext().getOutputHost(), this::onCommitted).run();
        };
        if (state.details.getFiles().stream().anyMatch(WorkingTreeFile::isStaged)) {
            new EmptySetAction(this, commitFiles).handleOption(0);
            return;
        }
        // nothing staged: commit the selected files or all changes (with or without untracked files) as asked
        final Set<WorkingTreeFile> all = state.details.getFiles().stream().filter(WorkingTreeFile::isUnstaged).collect(Collectors.toCollection(LinkedHashSet::new));
        final Set<WorkingTreeFile> selected = state.details.getSelected().stream().filter(all::contains).collect(Collectors.toCollection(LinkedHashSet::new));
        final Set<WorkingTreeFile> tracked = all.stream().filter(file -> !file.isUntracked()).collect(Collectors.toCollection(LinkedHashSet::new));
        final ChoiceStore choice = new ChoiceStore(host.window.getContext().getUserConfig(), "commit.commitAll.choice");
        if (selected.isEmpty() && choice.getRemembered() > 0) {
            commitFiles.accept(choice.getRemembered() == 2 || tracked.isEmpty() ? all : tracked);
            return;
        }
        final CommitAllDialog dialog = new CommitAllDialog(selected, all, tracked, false, tracked.size() == all.size() ? null : tracked.isEmpty(),
                                                           choice, reporter);
        dialog.addResultListener(files -> {
            if (!((Set<?>) files).isEmpty()) {
                commitFiles.accept((Set<WorkingTreeFile>) files);
            }
        });
        dialog.show();
    }

    // the pane's message empties once the commit succeeded
    private void onCommitted(@Nullable String failure) {
        if (failure == null && !host.pane.getMessageControl().isDisposed()) {
            host.pane.setMessage("");
        }
    }
}
