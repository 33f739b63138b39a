package norterex;

import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import com.miratra.norterex.ActionIds;
import com.miratra.norterex.AppContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The window's Remote-menu actions on the repository of the shown tab: Synchronize (pull, then push the checked-out
 * branch), Fetch (from the remote of the checked-out branch), Fetch All (from every remote), Fetch Remote (the refs
 * pane's menu), Push, Push To, and the
 * remotes' Add, Rename, Delete, Properties (the URL) and Copy URL. Fetching and pulling run PullOperation; all of them
 * run git as a task of the repository (off the UI thread, one after another per repository, ssh:// remotes through the
 * program's SSH relay and password prompt), show git's error output if it fails (a refused push: the remote's message)
 * and refresh the tab.
 */
final class RemoteActions {
    private static final CommandContext COMMAND = new CommandContext() {
    };

    @NotNull
    private final AppContext app;
    @NotNull
    private final StateProvider stateProvider;
    @NotNull
    private final ErrorReporter reporter;
    // makes the tab shown now read its repository again
    @NotNull
    private final Supplier<Runnable> refresh;

    RemoteActions(@NotNull AppContext app, @NotNull StateProvider stateProvider, @NotNull ErrorReporter reporter, @NotNull Supplier<Runnable> refresh) {
        this.app = app;
        this.stateProvider = stateProvider;
        this.reporter = reporter;
        this.refresh = refresh;
    }

    @NotNull
    List<Action2> createActions() {
        return List.of(createSync(), createFetch(false), createFetch(true), createFetchRemote(), createPush(), createPushTo(), createAdd(), createRename(),
                       createDelete(), createProperties(), createCopyUrl());
    }

    interface RemoteWork {
        void run(@NotNull ConversationRef repository, @NotNull Remote remote);
    }

    // an action on a remote of the shown tab's repository: the remote of the branch selected in the branch list, else
    // the primary one (the checked-out branch's, else origin, else the first); enabled while the repository has remotes
    @NotNull
    private Action2 createRemoteAction(@NotNull String text, @NotNull Event2 id, @NotNull RemoteWork work) {
        final Action2 action = new Action2(text) {
            @Override
            protected void execute() {
                final RepoEvent event = stateProvider.getEvent();
                // the remotes as the config has them now (the tab's snapshot may not know a remote renamed a moment ago)
                final Remote remote = event != null ? findRemote(event, readRemotes(event.getRepository())) : null;
                if (remote != null) {
                    work.run(event.getRepository(), remote);
                }
            }

            @Override
            protected boolean isEnabled() {
                final RepoEvent event = stateProvider.getEvent();
                return event != null && findRemote(event, event.getRepository().getRemotes()) != null;
            }
        };
        action.bindTo(id);
        return action;
    }

    @NotNull
    private static Remotes readRemotes(@NotNull ConversationRef repository) {
        try {
            return Remotes.of(Repository6.openConfigAt(repository.getPath(), FileSystemAccess.create(null, null)));
        } catch (Exception e) {
            // an unreadable config (openAt throws its exceptions unchecked): the snapshot's remotes
            return repository.getRemotes();
        }
    }

    @Nullable
    private static Remote findRemote(@NotNull RepoEvent event, @NotNull Remotes remotes) {
        final RefItem selected = event.getRefs().getSelectedItem();
        if (selected != null && selected.getRef().isRemoteBranch()) {
            for (Remote remote : remotes.getAll()) {
                if (remote.getName().equals(selected.getRef().getRemoteInfo().getName())) {
                    return remote;
                }
            }
        }
        return remotes.getPrimary();
    }

    // Synchronize: pulls the checked-out branch from the branch it tracks, then pushes it there
    @NotNull
    private Action2 createSync() {
        return createRemoteAction("Synchronize", ActionIds.sync, (repository, remote) -> {
            final BranchRef2 branch = repository.getBranch();
            if (branch == null || !branch.isLocalBranch()) {
                ErrorDialogs.showError("stdSyncDetached", "Synchronize", "Synchronizing needs a checked-out branch.", null, false, reporter);
                return;
            }
            final PullOperation pull = createPull(repository, remote, true);
            runTask("Synchronize", repository, (context, host, taskContext, monitor, progress, cancel) -> {
                final EdtTask pulled = pull.execute(host, taskContext, monitor, progress, cancel);
                final String[] target = findTrackedBranch(context, branch.getShortName(), remote.getName());
                new RemoteCommand(context, COMMAND).push(target[0], branch.getShortName(), target[1], false, taskContext.getWorkflowLog());
                return pulled;
            });
        });
    }

    // Fetch: from the selected (else primary) remote; Fetch All: from every remote that has a fetch refspec
    @NotNull
    private Action2 createFetch(boolean all) {
        return createRemoteAction(all ? "Fetch All" : "Fetch...", all ? ActionIds.remoteFetchAll : ActionIds.fetch, (repository, remote) -> {
            final PullOperation fetch = createPull(repository, all ? null : remote, false);
            runTask(all ? "Fetch All" : "Fetch", repository, (context, host, taskContext, monitor, progress, cancel) ->
                    fetch.execute(host, taskContext, monitor, progress, cancel));
        });
    }

    // Fetch Remote (the refs pane's menu): from the remote of the selected remote branch, else the primary one
    @NotNull
    private Action2 createFetchRemote() {
        return createRemoteAction("Fetch Remote", ActionIds.remoteFetch, (repository, remote) -> {
            final PullOperation fetch = createPull(repository, remote, false);
            runTask("Fetch", repository, (context, host, taskContext, monitor, progress, cancel) ->
                    fetch.execute(host, taskContext, monitor, progress, cancel));
        });
    }

    @NotNull
    private PullOperation createPull(@NotNull ConversationRef repository, @Nullable Remote remote, boolean pull) {
        return new PullOperation(repository, remote, pull, false, false, SubmoduleArgs.checkout, new SubmoduleConfig(true), reporter);
    }

    // Push: the checked-out branch to the branch it tracks, or, tracking none, to the remote's branch of its name, which
    // it tracks from then on
    @NotNull
    private Action2 createPush() {
        return createRemoteAction("Push", ActionIds.push, (repository, remote) -> {
            final BranchRef2 branch = repository.getBranch();
            if (branch == null || !branch.isLocalBranch()) {
                ErrorDialogs.showError("stdPushDetached", "Push", "Pushing needs a checked-out branch.", null, false, reporter);
                return;
            }
            runTask("Push", repository, (context, host, taskContext, monitor, progress, cancel) -> {
                final String[] target = findTrackedBranch(context, branch.getShortName(), remote.getName());
                new RemoteCommand(context, COMMAND).push(target[0], branch.getShortName(), target[1], target[2] != null,
                                                         taskContext.getWorkflowLog());
                return null;
            });
        });
    }

    // Push To: the checked-out branch to the remote and branch typed as "remote/branch"
    @NotNull
    private Action2 createPushTo() {
        return createRemoteAction("Push To...", ActionIds.pushTo, (repository, remote) -> {
            final BranchRef2 branch = repository.getBranch();
            if (branch == null || !branch.isLocalBranch()) {
                ErrorDialogs.showError("stdPushDetached", "Push To", "Pushing needs a checked-out branch.", null, false, reporter);
                return;
            }
            final TextInputDialog dialog = new TextInputDialog("stdPushTo", "Push To", "Push '" + branch.getShortName() + "' to",
                    "Enter the remote and the branch there as REMOTE/BRANCH.", remote.getName() + "/" + branch.getShortName(), false, false,
                    "Track the branch from now on", "Push", reporter);
            dialog.show(result -> {
                if (result != AbstractInputDialog.OK) {
                    return;
                }
                final String target = dialog.getText().strip();
                final Remote to = repository.getRemotes().getAll().stream()
                        .filter(candidate -> target.startsWith(candidate.getName() + "/")).findFirst().orElse(null);
                if (to == null || target.length() == to.getName().length() + 1) {
                    ErrorDialogs.showError("stdPushToInvalid", "Push To", "'" + target + "' names no branch of a remote of this repository.",
                                           null, false, reporter);
                    return;
                }
                runTask("Push", repository, (context, host, taskContext, monitor, progress, cancel) -> {
                    new RemoteCommand(context, COMMAND).push(to.getName(), branch.getShortName(), target.substring(to.getName().length() + 1),
                                                             dialog.isOptionSelected(), taskContext.getWorkflowLog());
                    return null;
                });
            });
        });
    }

    // The remote and the branch there that the local branch tracks (branch.NAME.remote/merge); tracking none, the
    // remote given and the branch's own name, and a third entry (not null) saying so.
    @NotNull
    private static String[] findTrackedBranch(@NotNull GitContext context, @NotNull String branch, @NotNull String remote) throws RepositoryException {
        final Repository config = Repository6.openConfigAt(context.getObjectReader().getPath(), FileSystemAccess.create(null, null));
        final String trackedRemote = config.getString("branch", branch, "remote");
        final String merge = config.getString("branch", branch, "merge");
        if (trackedRemote != null && !trackedRemote.equals(".") && merge != null && merge.startsWith(BranchRef2.HEADS)) {
            return new String[]{trackedRemote, merge.substring(BranchRef2.HEADS.length()), null};
        }
        return new String[]{remote, branch, "untracked"};
    }

    // Add Remote: its URL, then its name ("origin" for the first one)
    @NotNull
    private Action2 createAdd() {
        final Action2 action = new Action2("Add Remote...") {
            @Override
            protected void execute() {
                final RepoEvent event = stateProvider.getEvent();
                if (event == null) {
                    return;
                }
                final ConversationRef repository = event.getRepository();
                final TextInputDialog urlDialog = new TextInputDialog("stdRemoteAddUrl", "Add Remote", "Add a remote",
                        "Enter the URL of the remote repository.", "", false, false, null, "Continue", reporter);
                urlDialog.show(result -> {
                    if (result != AbstractInputDialog.OK) {
                        return;
                    }
                    final String url = urlDialog.getText().strip();
                    final TextInputDialog nameDialog = new TextInputDialog("stdRemoteAddName", "Add Remote", "Add the remote " + url,
                            "Enter the remote's name.", repository.getRemotes().getAll().isEmpty() ? "origin" : "", false, false, null, "Add", reporter);
                    nameDialog.show(nameResult -> {
                        if (nameResult == AbstractInputDialog.OK) {
                            runTask("Add Remote", repository, (context, host, taskContext, monitor, progress, cancel) -> {
                                new RemoteCommand(context, COMMAND).add(nameDialog.getText().strip(), url, taskContext.getWorkflowLog());
                                return null;
                            });
                        }
                    });
                });
            }

            @Override
            protected boolean isEnabled() {
                return stateProvider.getEvent() != null;
            }
        };
        action.bindTo(ActionIds.remoteAdd);
        return action;
    }

    @NotNull
    private Action2 createRename() {
        return createRemoteAction("Rename Remote...", ActionIds.remoteRename, (repository, remote) -> {
            final TextInputDialog dialog = new TextInputDialog("stdRemoteRename", "Rename Remote", "Rename the remote '" + remote.getName() + "'",
                    "Enter the remote's new name; its remote branches are renamed with it.", remote.getName(), false, false, null, "Rename", reporter);
            dialog.show(result -> {
                if (result == AbstractInputDialog.OK) {
                    runTask("Rename Remote", repository, (context, host, taskContext, monitor, progress, cancel) -> {
                        new RemoteCommand(context, COMMAND).rename(remote.getName(), dialog.getText().strip(), taskContext.getWorkflowLog());
                        return null;
                    });
                }
            });
        });
    }

    @NotNull
    private Action2 createDelete() {
        return createRemoteAction("Delete Remote...", ActionIds.remoteDelete, (repository, remote) ->
                new ConfirmDialog("stdRemoteDelete", "Delete Remote", "Delete the remote '" + remote.getName() + "'?",
                        "Its remote branches are deleted with it; the remote repository itself stays as it is.", "Delete", false, reporter).show(result -> {
                    if (result == ConfirmDialog.CONFIRMED) {
                        runTask("Delete Remote", repository, (context, host, taskContext, monitor, progress, cancel) -> {
                            new RemoteCommand(context, COMMAND).remove(remote.getName(), taskContext.getWorkflowLog());
                            return null;
                        });
                    }
                }));
    }

    // Remote Properties: the remote's URL
    @NotNull
    private Action2 createProperties() {
        return createRemoteAction("Remote Properties...", ActionIds.remoteProperties, (repository, remote) -> {
            final TextInputDialog dialog = new TextInputDialog("stdRemoteProperties", "Remote Properties", "Properties of the remote '" + remote.getName() + "'",
                    "The URL of the remote repository:", urlOf(remote), false, false, null, "Save", reporter);
            dialog.show(result -> {
                if (result == AbstractInputDialog.OK && !dialog.getText().strip().equals(urlOf(remote))) {
                    runTask("Remote Properties", repository, (context, host, taskContext, monitor, progress, cancel) -> {
                        new RemoteCommand(context, COMMAND).setUrl(remote.getName(), dialog.getText().strip(), taskContext.getWorkflowLog());
                        return null;
                    });
                }
            });
        });
    }

    @NotNull
    private Action2 createCopyUrl() {
        return createRemoteAction("Copy URL", ActionIds.remoteCopyUrl, (repository, remote) -> Cleanup.copyToClipboard(urlOf(remote)));
    }

    @NotNull
    private static String urlOf(@NotNull Remote remote) {
        final RepoUrl url = remote.getUrl() != null ? remote.getUrl() : remote.getFallbackUrl();
        return url != null ? url.format(false) : "";
    }

    interface GitWork {
        @Nullable
        EdtTask run(@NotNull GitContext context, @NotNull ClientEnvironmentFactory host, @NotNull TaskContext taskContext,
                    @NotNull ProgressMonitor monitor, @NotNull Action3 progress, @NotNull CancelToken cancel) throws RepositoryException;
    }

    // runs the work as a git task of the repository; then the tab reads it again (also after a failure: a pull may
    // have fetched before it failed), and what the work returns runs
    private void runTask(@NotNull String label, @NotNull ConversationRef repository, @NotNull GitWork work) {
        final GitContext context = new GitContext(app, app.getConfig().getGitSettings().getExecutableOrDefault(), repository, reporter);
        final Runnable refreshTab = refresh.get();
        context.getTaskRunner().run(new LockingTask() {
            @NotNull
            @Override
            public Set getLockedResources() {
                return Set.of(repository.getLockKey());
            }

            @Nullable
            @Override
            public EdtTask execute(@NotNull ClientEnvironmentFactory host, @NotNull TaskContext taskContext, @NotNull ProgressMonitor monitor,
                                   @NotNull Action3 progress, @NotNull CancelToken cancel) throws RepositoryException {
                try {
                    return EdtTask.combine(owner -> refreshTab.run(), work.run(context, host, taskContext, monitor, progress, cancel));
                } catch (RepositoryException e) {
                    Cleanup.asyncExec(refreshTab, reporter);
                    throw e;
                }
            }
        }, new TaskLabel(label));
    }
}
