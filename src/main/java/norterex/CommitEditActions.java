/*
 * Builds the window's three commit-rewriting actions: Edit Message, Edit Author and Squash
 * Commits. Each action reads the graph's selection from the state provider's current event twice:
 * once when asked whether it is enabled, and again when it runs, so it acts on what is selected at
 * that moment. Edit Message and Squash Commits hand their commands to shownTabRunner, which runs
 * them on the shown tab's action handler and then refreshes that tab. Edit Author shows an author
 * dialog and, on OK, queues a refresh task on the task runner behind the rewrite.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import com.miratra.norterex.ActionIds;
import com.miratra.norterex.AppContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The window's actions that rewrite a commit of the current branch (the history's Operations submenu and commit menu):
 * Edit Message and Edit Author of the graph's selected commit.
 */
final class CommitEditActions {
    @NotNull
    private final AppContext app;
    @NotNull
    private final StateProvider stateProvider;
    @NotNull
    private final ErrorReporter reporter;
    /**
     * Asked on each use rather than once, since the shown tab can change, or be absent (null),
     * between actions.
     */
    @NotNull
    private final Supplier<RepoControls> shownTab;

    CommitEditActions(@NotNull AppContext app, @NotNull StateProvider stateProvider, @NotNull ErrorReporter reporter,
                      @NotNull Supplier<RepoControls> shownTab) {
        this.app = app;
        this.stateProvider = stateProvider;
        this.reporter = reporter;
        this.shownTab = shownTab;
    }

    @NotNull
    List<Action2> createActions() {
        // Returns an unmodifiable list in the order message, author, squash; each call builds new
        // action and editor objects.
        return List.of(createEditMessage(), createEditAuthor(), createSquashCommits());
    }

    @NotNull
    private Action2 createEditMessage() {
        // The editor gets a method reference rather than a runner, so the shown tab is looked up
        // when a runner is needed instead of being fixed here.
        final CommitMessageEditor editor = new CommitMessageEditor(app, reporter, this::shownTabRunner);
        // The target reads the event on every call, so canEdit and getContext see the current
        // selection, not the one at creation.
        final EditTarget target = () -> selectedCommit(stateProvider.getEvent());
        final Action2 action = new Action2() {
            @Override
            protected void execute() {
                final CommitContext commit = target.getContext();
                // Repeats the enabled check because the selection may have changed since the
                // action was last enabled; without it an edit could start on a commit canEdit
                // rejects.
                if (commit != null && AbstractEditMessage.canEdit(target) != null) {
                    editor.edit(commit, reporter);
                }
            }

            @Override
            protected boolean isEnabled() {
                return AbstractEditMessage.canEdit(target) != null;
            }
        };
        action.setKeyStroke(editor.describeAction(action));
        return action;
    }

    // asks for the selected commit's new author, then rewrites it (EditAuthorCommand) on the program's task runner; the tab
    // reads its repository again after that task (the runner runs a repository's tasks one after another)
    @NotNull
    private Action2 createEditAuthor() {
        final Action2 action = new Action2("Edit Author") {
            @Override
            protected void execute() {
                final RepoEvent event = stateProvider.getEvent();
                final CommitContext commit = selectedCommit(event);
                // Stops silently in three cases: nothing is selected, the commit is not editable,
                // or its data is not a Commit2, the type that carries the author name and email
                // the dialog starts with.
                if (commit == null || !commit.isEditable() || !(commit.getCommit() instanceof Commit2 info)) {
                    return;
                }
                final ConversationRef repository = commit.getRepository();
                final GitContext context = new GitContext(app, app.getConfig().getGitSettings().getExecutableOrDefault(), repository, reporter);
                final AuthorInput input = new AuthorInput(info.getAuthorName(), info.getAuthorEmail(), reporter);
                final EditAuthorCommand command = new EditAuthorCommand(input, context, commit, app.getWorkflowSettings(), app);
                // Taken before the dialog opens, so the refresh reaches the tab that was shown
                // when the action started, even if another tab is shown by the time OK is pressed.
                final RepoControls tab = shownTab.get();
                input.show(option -> {
                    // Every dialog result goes to the command; only OK also queues the refresh,
                    // and none is queued when no tab was shown.
                    command.accept(option);
                    if (option == AbstractInputDialog.OK && tab != null) {
                        context.getTaskRunner().run(new LockingTask() {
                            @NotNull
                            @Override
                            public Set getLockedResources() {
                                // Locking the repository's key is what orders this task with the
                                // rewrite on the same repository.
                                return Set.of(repository.getLockKey());
                            }

                            @Override
                            public EdtTask execute(@NotNull ClientEnvironmentFactory host, @NotNull TaskContext taskContext,
                                                   @NotNull ProgressMonitor monitor, @NotNull Action3 progress, @NotNull CancelToken cancel) {
                                // Nothing runs in the background; the returned step does the
                                // refresh, and skips it when the tab has been disposed in the
                                // meantime.
                                return owner -> {
                                    if (!tab.disposed) {
                                        tab.refreshSilently();
                                    }
                                };
                            }
                        }, new TaskLabel("Edit Author"));
                    }
                });
            }

            @Override
            protected boolean isEnabled() {
                final CommitContext commit = selectedCommit(stateProvider.getEvent());
                // Mirrors execute's guard, so the action is enabled exactly when execute would go
                // on to show the dialog.
                return commit != null && commit.isEditable() && commit.getCommit() instanceof Commit2;
            }
        };
        action.bindTo(ActionIds.editCommitAuthor);
        return action;
    }

    // Squash Commits: the graph's selected commits (two or more in a row, newest first) become one (SquashSupport's dialog, then
    // SquashCommand on the shown tab's command runner)
    @NotNull
    private Action2 createSquashCommits() {
        final CommitSquasher squasher = new CommitSquasher(app, reporter);
        final Action2 action = new Action2("Squash Commits...") {
            @Override
            protected void execute() {
                // A null result means the selection can't be squashed; isEnabled makes the same
                // call with the same arguments.
                final List<SquashableCommit> commits = SquashSupport.findSquashable(squashSelection(stateProvider.getEvent()), true);
                final EditorListener runner = shownTabRunner();
                // The runner is null when no tab is shown or the shown tab is disposed, and then
                // nothing is squashed.
                if (commits != null && runner != null) {
                    squasher.squash(commits, runner, reporter);
                }
            }

            @Override
            protected boolean isEnabled() {
                return SquashSupport.findSquashable(squashSelection(stateProvider.getEvent()), true) != null;
            }
        };
        action.bindTo(ActionIds.squashCommits);
        return action;
    }

    // the graph's selected commits in row order (newest first)
    @Nullable
    private static SquashSelection squashSelection(@Nullable RepoEvent event) {
        if (event == null) {
            return null;
        }
        // One selected row without a Commit2 makes the whole selection null instead of a partial
        // list; an empty selection gives an empty list, left to findSquashable to judge.
        final List<SquashableCommit> commits = new ArrayList<>();
        for (GraphRow row : event.getCommitLog().getSelectedRows()) {
            final CommitEntry entry = row.getCommit();
            if (entry == null || !(entry.getInfo() instanceof Commit2 commit)) {
                return null;
            }
            commits.add(new SquashableCommit(event.getRepository(), commit));
        }
        // The list is built once here, and the returned selection hands out that same list on
        // every call.
        return () -> commits;
    }

    // the shown tab's command runner; once a command has rewritten commits the tab reads its repository again
    @Nullable
    private EditorListener shownTabRunner() {
        final RepoControls tab = shownTab.get();
        // Checked when the runner is built; its refresh step checks disposed again, since the tab
        // can be closed while the command runs.
        if (tab == null || tab.disposed) {
            return null;
        }
        return new EditorListener() {
            @Override
            public void execute(@NotNull ViewFactory command) {
                // The command's EDT step and the refresh are combined into one, so the tab rereads
                // the repository after each command run through this runner.
                tab.getActionHandler().execute((clientFactory, progress, cancel, errorReporter) ->
                        EdtTask.combine(command.run(clientFactory, progress, cancel, errorReporter), owner -> {
                            if (!tab.disposed) {
                                tab.refreshSilently();
                            }
                        }));
            }

            @Override
            public boolean isDisposed() {
                return tab.disposed;
            }
        };
    }

    // the graph's selected commit, editable while the repository has a HEAD (the rewrite refuses commits off HEAD's line)
    @Nullable
    static CommitContext selectedCommit(@Nullable RepoEvent event) {
        if (event == null) {
            return null;
        }
        final CommitEntry entry = event.getCommitLog().getSelectedCommit();
        final CommitInfo info = entry != null ? entry.getInfo() : null;
        final String message = entry != null ? entry.getMessage() : null;
        if (info == null || message == null) {
            return null;
        }
        // The last argument is the editable flag: when getHeadCommit is null the context is still
        // returned, but marked not editable, so Edit Author stays disabled.
        return new CommitContext(event.getRepository(), info, message, event.getRepository().getHeadCommit() != null);
    }
}
