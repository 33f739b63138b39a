/*
 * Builds the eleven Local-menu actions. isEnabled asks the StateProvider and the shown tab each
 * time it is called, and execute checks the same state again before it shows its dialog.
 * Confirming the dialog hands a GitWork to runTask, which wraps it in a LockingTask holding the
 * repository's lock key. That task waits for the index lock to clear and retries a work that
 * failed on the index lock up to three attempts. Its EdtTask result runs the tab refresh.
 * createStashAction and createFilesAction supply the selection lookup that nine of the actions
 * share.
 */
package norterex;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;

import com.miratra.norterex.ActionIds;
import com.miratra.norterex.AppContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The window's Local-menu actions besides Commit, Stage, Unstage and Discard, which the working-tree and stashes panes'
 * menus take too: Undo Last Commit, the stash items (save the changes, save those of the selected files, apply, rename, drop the stash
 * selected in the stashes pane or the graph), the items on the selected working-tree files (remove,
 * delete, rename, ignore) and Clean. Each asks what its dialog asks, then runs as a git task of the repository (off the
 * UI thread, one after another per repository) and refreshes the tab.
 */
final class LocalActions {
    /**
     * An anonymous CommandContext with no members of its own, passed to each command this class
     * creates.
     */
    private static final CommandContext COMMAND = new CommandContext() {
    };

    @NotNull
    private final AppContext app;
    @NotNull
    private final StateProvider stateProvider;
    @NotNull
    private final ErrorReporter reporter;
    // the controls of the shown tab, null while none is shown
    @NotNull
    private final Supplier<RepoControls> shownTab;
    // makes the tab shown now read its repository again
    @NotNull
    private final Supplier<Runnable> refresh;

    /**
     * The suppliers are stored, not read, so each action later sees whichever tab is shown at the
     * moment it runs.
     */
    LocalActions(@NotNull AppContext app, @NotNull StateProvider stateProvider, @NotNull ErrorReporter reporter,
                 @NotNull Supplier<RepoControls> shownTab, @NotNull Supplier<Runnable> refresh) {
        this.app = app;
        this.stateProvider = stateProvider;
        this.reporter = reporter;
        this.shownTab = shownTab;
        this.refresh = refresh;
    }

    @NotNull
    List<Action2> createActions() {
        // createStashSave is called twice: false stashes all changes, true only those of the
        // selected files; each factory has already bound its action to an ActionIds entry.
        return List.of(createStashSave(false), createStashSave(true), createStashApply(), createStashRename(), createStashDrop(),
                       createRemove(), createDelete(), createRename(), createIgnore(), createClean(), createUndoLastCommit());
    }

    // HEAD back to its parent (ResetCommand.undoLastCommit: git reset --soft HEAD^): the commit's changes stay staged
    @NotNull
    private Action2 createUndoLastCommit() {
        final Action2 action = new Action2("Undo Last Commit") {
            @Override
            protected void execute() {
                // Read again at execute time because the repository may have gone since isEnabled;
                // without one nothing happens.
                final RepoEvent event = stateProvider.getEvent();
                if (event == null) {
                    return;
                }
                final ConversationRef repository = event.getRepository();
                // The reset runs only from the dialog callback on CONFIRMED, against the
                // repository captured before the dialog opened.
                new ConfirmDialog("sgUndoLastCommit", "Undo Last Commit", "Undo the last commit?",
                        "HEAD goes back to the commit's parent; the commit's changes stay in the index, staged.", "Undo", false, reporter).show(result -> {
                    if (result == ConfirmDialog.CONFIRMED) {
                        runTask("Undo Last Commit", repository, (context, host, output) -> {
                            // The client environment is closed by try-with-resources whether the
                            // reset returns or throws.
                            try (Repository7 environment = host.createClientEnvironment(repository)) {
                                new ResetCommand(context, environment.getConfig(), COMMAND).undoLastCommit(output);
                            }
                        });
                    }
                });
            }

            @Override
            protected boolean isEnabled() {
                final RepoEvent event = stateProvider.getEvent();
                // Disabled when the repository reports no head commit, since there is then no
                // commit to step back from.
                return event != null && event.getRepository().getHeadCommit() != null;
            }
        };
        action.bindTo(ActionIds.undoLastCommit);
        return action;
    }

    // Save Stash (all changes) and Save Stash of Selection (the selected files' changes): a message, untracked files or not
    @NotNull
    private Action2 createStashSave(boolean selection) {
        // Files that are none of staged, unstaged or conflicted are left out, both from the
        // stashed paths and from the enabled test.
        final Predicate<WorkingTreeFile> changed = file -> file.isStaged() || file.isUnstaged() || file.isConflicted();
        final Action2 action = new Action2(selection ? "Save Stash of Selection..." : "Save Stash...") {
            @Override
            protected void execute() {
                final ViewState state = stateProvider.getViewState();
                if (state.event == null || state.details == null) {
                    return;
                }
                // Paths are taken before the dialog opens, so a selection change while it is open
                // doesn't alter what is stashed; Save Stash passes an empty list.
                final List<RelativePath> paths = selection
                        ? state.details.getSelected().stream().filter(changed).map(WorkingTreeFile::getPath).toList() : List.of();
                final ConversationRef repository = state.event.getRepository();
                final TextInputDialog dialog = new TextInputDialog("sgStashSave", "Save Stash",
                        selection ? "Save the changes of the selected files as a stash?" : "Save the working tree changes as a stash?",
                        "The changes are stored in a new stash and taken out of the working tree. Enter the stash's message "
                        + "(without one, Git names the branch and the commit).", "", false, true, "Include untracked files", "Save", reporter);
                dialog.show(result -> {
                    if (result == AbstractInputDialog.OK) {
                        // The message and the untracked-files checkbox are read from the dialog
                        // inside the task, after it has closed.
                        runTask("Save Stash", repository, (context, host, output) ->
                                new StashCommand(context, COMMAND).save(dialog.getText(), dialog.isOptionSelected(), paths, output));
                    }
                });
            }

            @Override
            protected boolean isEnabled() {
                final ViewState state = stateProvider.getViewState();
                // Example: Save Stash of Selection with two selected files, neither changed, stays
                // disabled even while other files in the tree are modified.
                return state.event != null && state.details != null
                       && (selection ? state.details.getSelected() : state.details.getFiles()).stream().anyMatch(changed);
            }
        };
        action.bindTo(selection ? ActionIds.stashSaveSelection : ActionIds.stashSave);
        return action;
    }

    @NotNull
    private Action2 createStashApply() {
        return createStashAction("Apply Stash...", ActionIds.stashApply, (repository, stash) -> {
            final ConfirmDialog dialog = new ConfirmDialog("sgStashApply", "Apply Stash", "Apply the stash '" + stash + "'?",
                    "Its changes are applied to the working tree.", "Drop the stash after applying it", "Apply", false, reporter);
            dialog.show(result -> {
                if (result == ConfirmDialog.CONFIRMED) {
                    // The dialog's checkbox, read inside the task, is passed to apply and decides
                    // whether the stash is dropped after applying.
                    runTask("Apply Stash", repository, (context, host, output) ->
                            new StashCommand(context, COMMAND).apply(stash, dialog.isOptionSelected(), output));
                }
            });
        });
    }

    @NotNull
    private Action2 createStashRename() {
        return createStashAction("Rename Stash...", ActionIds.stashRename, (repository, stash) -> {
            // The text starts as the stash's current message; unlike the file rename below, an
            // unchanged text is not filtered out and still runs the rename.
            final TextInputDialog dialog = new TextInputDialog("sgStashRename", "Rename Stash", "Rename the stash '" + stash.getName() + "'",
                    "Enter the stash's new message.", stash.getMessage(), false, false, null, "Rename", reporter);
            dialog.show(result -> {
                if (result == AbstractInputDialog.OK) {
                    runTask("Rename Stash", repository, (context, host, output) ->
                            new StashCommand(context, COMMAND).rename(stash, dialog.getText(), output));
                }
            });
        });
    }

    @NotNull
    private Action2 createStashDrop() {
        return createStashAction("Drop Stash...", ActionIds.stashDrop, (repository, stash) ->
                new ConfirmDialog("sgStashDrop", "Drop Stash", "Drop the stash '" + stash + "'?",
                        "The stash and its changes are deleted. This can't be undone.", "Drop", false, reporter).show(result -> {
                    if (result == ConfirmDialog.CONFIRMED) {
                        // This dialog has no option: confirming drops the stash at once.
                        runTask("Drop Stash", repository, (context, host, output) -> new StashCommand(context, COMMAND).drop(stash, output));
                    }
                }));
    }

    /**
     * Work of a stash action, given the repository and the stash found at execute time; each of
     * the three stash actions opens its dialog in it.
     */
    interface StashWork {
        void run(@NotNull ConversationRef repository, @NotNull StashItem stash);
    }

    // an action on the stash selected in the shown tab (its stashes pane's where shown, else its graph's stash row); enabled while there is one
    @NotNull
    private Action2 createStashAction(@NotNull String text, @NotNull Event2 id, @NotNull StashWork work) {
        final Action2 action = new Action2(text) {
            @Override
            protected void execute() {
                final RepoEvent event = stateProvider.getEvent();
                // Both the repository and the stash are looked up again because the selection may
                // have changed since isEnabled was last asked.
                final StashItem stash = findStash();
                if (event != null && stash != null) {
                    work.run(event.getRepository(), stash);
                }
            }

            @Override
            protected boolean isEnabled() {
                return stateProvider.getEvent() != null && findStash() != null;
            }
        };
        action.bindTo(id);
        return action;
    }

    @Nullable
    private StashItem findStash() {
        final RepoControls controls = shownTab.get();
        // A disposed tab yields no stash, which disables every stash action while the tab is torn
        // down.
        if (controls == null || controls.disposed) {
            return null;
        }
        // In stashes mode the pane's own selection decides; in any other mode the stash is looked
        // up through the graph's selected commit.
        if (stateProvider.getMode() == ViewType.stashes) {
            return controls.getStashSelection().getSelectedStash();
        }
        // the graph's stash row (as ModeSelectionController finds a selected commit's stash)
        final CommitEntry commit = controls.getGraphState().getSelectedCommit();
        final RepoModel model = controls.snapshot.getModel();
        final UiState state = model != null ? model.getUiState() : null;
        // A stash matches when its commit id equals the selected commit's key. No selected commit,
        // no model or no UI state yields null, and so does an ordinary commit that is no stash,
        // which leaves the stash actions disabled.
        return commit == null || state == null ? null : state.getStashes().stream().map(StashItem.class::cast)
                .filter(stash -> stash.getCommitId().equals(commit.getKey())).findFirst().orElse(null);
    }

    // Remove: git rm of the selected tracked files, from the working tree too unless they are to be kept there
    @NotNull
    private Action2 createRemove() {
        // Untracked and ignored files are filtered out of the selection before the count test, so
        // only tracked files reach git rm.
        return createFilesAction("Remove...", ActionIds.remove, file -> !file.isUntracked() && !file.isIgnored(), (repository, files) -> {
            final ConfirmDialog dialog = new ConfirmDialog("sgRemove", "Remove", "Remove " + describe(files) + " from the repository?",
                    "The removal is staged; the next commit no longer contains the files.", "Keep the files in the working tree",
                    "Remove", false, reporter);
            dialog.show(result -> {
                if (result == ConfirmDialog.CONFIRMED) {
                    // The paths are built in the dialog callback from the list filtered at execute
                    // time.
                    final List<RelativePath> paths = files.stream().map(WorkingTreeFile::getPath).toList();
                    runTask("Remove", repository, (context, host, output) ->
                            new RemoveCommand(context, COMMAND).removeAll(paths, dialog.isOptionSelected(), true, output, Action3.NONE));
                }
            });
        });
    }

    // Delete: the selected files that are on disk are deleted from the working tree
    @NotNull
    private Action2 createDelete() {
        // Files with status REMOVED are no longer on disk and are excluded; tracked and untracked
        // files both qualify.
        return createFilesAction("Delete...", ActionIds.delete, file -> file.getStatus() != FileStatus.REMOVED, (repository, files) ->
                new ConfirmDialog("sgDelete", "Delete", "Delete " + describe(files) + "?",
                        "The files are deleted from the working tree. Untracked files can't be restored.", "Delete", false, reporter).show(result -> {
                    if (result == ConfirmDialog.CONFIRMED) {
                        // Fetched on the UI thread before the task starts, so a tab switch during
                        // the run doesn't change whose file operations are used.
                        final FileOperations operations = fileOperations();
                        runTask("Delete", repository, (context, host, output) -> {
                            // Files are deleted in selection order; the first failure rethrows the
                            // IOException inside the UncheckedIOException as a RepositoryException
                            // and ends the loop, so the later files stay.
                            for (WorkingTreeFile file : files) {
                                try {
                                    operations.removeFile(repository.getPath(), file.getPath(), false, false);
                                } catch (UncheckedIOException e) {
                                    throw new RepositoryException(e.getCause());
                                }
                            }
                        });
                    }
                }));
    }

    // Rename: the one selected file gets a new path; git mv for a tracked file, a plain move otherwise
    @NotNull
    private Action2 createRename() {
        final Predicate<WorkingTreeFile> present = file -> file.getStatus() != FileStatus.REMOVED;
        return createFilesAction("Rename...", ActionIds.rename, present, (repository, files) -> {
            // Repeats the count test below for execute, because the selection may have changed
            // since the action was enabled.
            if (files.size() != 1) {
                return;
            }
            final WorkingTreeFile file = files.getFirst();
            final TextInputDialog dialog = new TextInputDialog("sgRename", "Rename", "Rename '" + file.getPath().getPath() + "'",
                    "Enter the file's new path, relative to the repository's root.", file.getPath().getPath(), false, false, null, "Rename", reporter);
            dialog.show(result -> {
                // Cancelling, or leaving the path the same after stripping, does nothing: editing
                // 'a.txt' to ' a.txt ' is no rename.
                if (result != AbstractInputDialog.OK || dialog.getText().strip().equals(file.getPath().getPath())) {
                    return;
                }
                final RelativePath target = RelativePath.of(dialog.getText().strip());
                final FileOperations operations = fileOperations();
                runTask("Rename", repository, (context, host, output) -> {
                    final Path to = repository.getPath().resolve(target.getPath());
                    try {
                        // git mv wants the target's directory to exist
                        Files.createDirectories(to.getParent());
                        // Untracked and ignored files are moved on disk and the task returns here,
                        // since git mv refuses files git does not track.
                        if (file.isUntracked() || file.isIgnored()) {
                            operations.moveFile(repository.getPath().resolve(file.getPath().getPath()), repository.getPath(), target);
                            return;
                        }
                    } catch (IOException e) {
                        throw new RepositoryException(e);
                    } catch (UncheckedIOException e) {
                        throw new RepositoryException(e.getCause());
                    }
                    // Reached only for tracked files, after their target's directory exists.
                    new WorkTreeCommand(context, COMMAND).move(file.getPath(), target, output);
                });
            });
        }, files -> files.size() == 1);
    }

    // Ignore: patterns for the selected untracked files (one a line, editable) are added to the root's .gitignore
    @NotNull
    private Action2 createIgnore() {
        // Only untracked files are offered; ignored ones are already excluded by git.
        return createFilesAction("Ignore...", ActionIds.ignore, WorkingTreeFile::isUntracked, (repository, files) -> {
            final StringBuilder patterns = new StringBuilder();
            // Each path gets a leading slash so the pattern matches from the root only: selecting
            // build/out.log and tmp gives '/build/out.log' and '/tmp' on two lines.
            files.forEach(file -> patterns.append(patterns.isEmpty() ? "" : "\n").append('/').append(file.getPath().getPath()));
            final TextInputDialog dialog = new TextInputDialog("sgIgnore", "Ignore", "Ignore " + describe(files) + "?",
                    "These patterns are added to the .gitignore file in the repository's root, one a line.", patterns.toString(), true,
                    false, null, "Ignore", reporter);
            dialog.show(result -> {
                if (result == AbstractInputDialog.OK) {
                    // Gets the user's edited text, not the proposed patterns.
                    runTask("Ignore", repository, (context, host, output) -> addIgnorePatterns(repository.getPath(), dialog.getText()));
                }
            });
        });
    }

    /**
     * Appends the non-blank lines of the given text to the root's .gitignore, creating the file
     * when it is missing.
     */
    private static void addIgnorePatterns(@NotNull Path root, @NotNull String patterns) throws RepositoryException {
        final Path file = root.resolve(".gitignore");
        try {
            // A missing file reads as empty, so no separating newline is added before the first
            // pattern.
            final String text = Files.exists(file) ? Files.readString(file, StandardCharsets.UTF_8) : "";
            // Starts with a newline when the existing text lacks a trailing one: text 'a' plus
            // pattern '/b' gives 'a\n/b\n', not 'a/b\n'.
            final StringBuilder added = new StringBuilder(text.isEmpty() || text.endsWith("\n") ? "" : "\n");
            // Surrounding whitespace and blank lines of the edited text are dropped; each kept
            // pattern ends in a newline.
            patterns.lines().map(String::strip).filter(line -> !line.isEmpty()).forEach(line -> added.append(line).append('\n'));
            Files.writeString(file, added, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new RepositoryException(e);
        }
    }

    // Clean: git clean of the whole working tree, the ignored files too if asked
    @NotNull
    private Action2 createClean() {
        final Action2 action = new Action2("Clean...") {
            @Override
            protected void execute() {
                final RepoEvent event = stateProvider.getEvent();
                if (event == null) {
                    return;
                }
                final ConversationRef repository = event.getRepository();
                final ConfirmDialog dialog = new ConfirmDialog("sgClean", "Clean", "Remove the untracked files from the working tree?",
                        "All untracked files and directories are deleted. This can't be undone.", "Remove the ignored files too",
                        "Clean", false, reporter);
                dialog.show(result -> {
                    if (result == ConfirmDialog.CONFIRMED) {
                        // The checkbox, read inside the task, decides whether ignored files are
                        // cleaned too.
                        runTask("Clean", repository, (context, host, output) ->
                                new WorkTreeCommand(context, COMMAND).clean(dialog.isOptionSelected(), output));
                    }
                });
            }

            @Override
            protected boolean isEnabled() {
                // Enabled with any repository event, whether or not there are untracked files.
                return stateProvider.getEvent() != null;
            }
        };
        action.bindTo(ActionIds.clean);
        return action;
    }

    /**
     * Work of a files action, given the repository and the selected files its test accepted.
     */
    interface FilesWork {
        void run(@NotNull ConversationRef repository, @NotNull List<WorkingTreeFile> files);
    }

    @NotNull
    private Action2 createFilesAction(@NotNull String text, @NotNull Event2 id, @NotNull Predicate<WorkingTreeFile> accepts,
                                      @NotNull FilesWork work) {
        // By default the action needs at least one accepted file in the selection.
        return createFilesAction(text, id, accepts, work, files -> !files.isEmpty());
    }

    // an action on the selected working-tree files that the test accepts, enabled while the count test holds for them
    @NotNull
    private Action2 createFilesAction(@NotNull String text, @NotNull Event2 id, @NotNull Predicate<WorkingTreeFile> accepts,
                                      @NotNull FilesWork work, @NotNull Predicate<List<WorkingTreeFile>> count) {
        final Action2 action = new Action2(text) {
            @Override
            protected void execute() {
                final ViewState state = stateProvider.getViewState();
                // The work receives the filtered list: Remove with one tracked and one untracked
                // file selected removes only the tracked one.
                final List<WorkingTreeFile> files = selected(state, accepts);
                if (state.event != null && count.test(files)) {
                    work.run(state.event.getRepository(), files);
                }
            }

            @Override
            protected boolean isEnabled() {
                final ViewState state = stateProvider.getViewState();
                return state.event != null && count.test(selected(state, accepts));
            }
        };
        action.bindTo(id);
        return action;
    }

    // the shown tab's file operations (its repository's, which refresh the tab), else those of a work tree no tab binds
    @NotNull
    private FileOperations fileOperations() {
        final RepoControls tab = shownTab.get();
        return tab != null ? tab.snapshot.getFileOperations() : FileOperations.DEFAULT;
    }

    @NotNull
    private static List<WorkingTreeFile> selected(@NotNull ViewState state, @NotNull Predicate<WorkingTreeFile> accepts) {
        // With no details pane the list is empty, which fails the default count test.
        return state.details != null ? state.details.getSelected().stream().filter(accepts).toList() : List.of();
    }

    @NotNull
    private static String describe(@NotNull List<WorkingTreeFile> files) {
        // One file is named in quotes, as 'src/a.txt'; any other count is given as a number, as '3
        // files'.
        return files.size() == 1 ? "'" + files.getFirst().getPath().getPath() + "'" : files.size() + " files";
    }

    // The tab's refresh runs git status, which locks the index for a moment to refresh it; a command that writes the index
    // while it is locked fails (and is run again). Waits (2 s at most) until the lock is gone.
    private static void awaitIndexUnlocked(@NotNull ConversationRef repository) {
        // The lock file git keeps in the repository directory while it writes the index.
        final Path lock = repository.getRepoDir().resolve("index.lock");
        // Polled every 20 ms until 2 s have passed, about a hundred checks; after that the work
        // runs with the lock still present.
        final long end = System.currentTimeMillis() + 2000;
        while (Files.exists(lock) && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and stops waiting; the work then runs at once.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    interface GitWork {
        void run(@NotNull GitContext context, @NotNull ClientEnvironmentFactory host, @NotNull CommandOutput output) throws RepositoryException;
    }

    // runs the work as a git task of the repository (the configured git, else the one on the PATH), then refreshes the tab
    private void runTask(@NotNull String label, @NotNull ConversationRef repository, @NotNull GitWork work) {
        // A new context per task, using the configured git executable or the default.
        final GitContext context = new GitContext(app, app.getConfig().getGitSettings().getExecutableOrDefault(), repository, reporter);
        // Taken now, on the calling thread, so the refresh goes to the tab shown when the task was
        // started.
        final Runnable refreshTab = refresh.get();
        context.getTaskRunner().run(new LockingTask() {
            @NotNull
            @Override
            public Set getLockedResources() {
                // The repository's lock key is the only resource this task declares.
                return Set.of(repository.getLockKey());
            }

            @Nullable
            @Override
            public EdtTask execute(@NotNull ClientEnvironmentFactory host, @NotNull TaskContext taskContext, @NotNull ProgressMonitor monitor,
                                   @NotNull Action3 progress, @NotNull CancelToken cancel) throws RepositoryException {
                // At most three attempts. Attempts 1 and 2, when their user details name an
                // existing index.lock, loop and wait for the lock again; attempt 3, or any other
                // error, is rethrown.
                for (int attempt = 1; ; attempt++) {
                    awaitIndexUnlocked(repository);
                    try {
                        work.run(context, host, taskContext.getWorkflowLog());
                        // Returning ends the loop; the EdtTask runs the captured refresh on the UI
                        // thread.
                        return owner -> refreshTab.run();
                    } catch (RepositoryException e) {
                        // git takes the index lock before it changes anything: the command can run again
                        final String details = e.getUserDetails();
                        if (attempt == 3 || details == null || !details.contains("index.lock': File exists")) {
                            throw e;
                        }
                    }
                }
            }
        }, new TaskLabel(label));
    }
}
