package norterex;

import java.util.List;
import java.util.function.Supplier;

import com.miratra.norterex.ActionIds;
import com.miratra.norterex.AppContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The Branch menu's feature items (and toolbar buttons) over Git-Flow: Start Feature, Integrate Main (the current feature
 * branch rebased onto the develop branch), Finish Feature (merged into the develop branch) — both the
 * FeatureAction on the checked-out feature branch with the develop branch as its FeatureTarget — and Configure Features
 * ({@code git flow init} with the repository's branch names); the graph menu's Start Release/Hotfix/Support and Finish
 * Release/Hotfix (on the checked-out release or hotfix branch). They run the git-flow tool through GitFlowCommands as a git
 * task of the shown tab's repository; the tab reads the repository again afterwards.
 */
final class GitFlowActions {
    private static final String NOT_CONFIGURED = "Git-Flow is not configured for this repository.";

    @NotNull
    private final AppContext app;
    @NotNull
    private final StateProvider stateProvider;
    @NotNull
    private final ErrorReporter reporter;
    // makes the tab shown now read its repository again
    @NotNull
    private final Supplier<Runnable> refresh;

    GitFlowActions(@NotNull AppContext app, @NotNull StateProvider stateProvider, @NotNull ErrorReporter reporter,
                   @NotNull Supplier<Runnable> refresh) {
        this.app = app;
        this.stateProvider = stateProvider;
        this.reporter = reporter;
        this.refresh = refresh;
    }

    @NotNull
    List<Action2> createActions() {
        return List.of(createStart(), createIntegrate(ActionIds.integrateMain), createIntegrate(ActionIds.flowIntegrateDevelop), createFinish(),
                       createConfigure(),
                       createStartBranch("Start Release", ActionIds.flowReleaseStart, "release", "Enter the version of the release.",
                                         (flow, name, output, monitor) -> flow.startRelease(name, null, false, listener(output), monitor, output)),
                       createStartBranch("Start Hotfix", ActionIds.flowHotfixStart, "hotfix", "Enter the version of the hotfix.",
                                         (flow, name, output, monitor) -> flow.startHotfix(name, null, false, listener(output), monitor, output)),
                       createStartBranch("Start Support", ActionIds.flowSupportStart, "support", "Enter the version of the support branch.",
                                         (flow, name, output, monitor) -> flow.startSupport(name, null, false, monitor, output)),
                       createFinishBranch("Finish Release", ActionIds.flowReleaseFinish, "release", (flow, branch, version, output, monitor) ->
                               flow.finishRelease(branch, false, true, null, true, false, version, FinishTarget.DEFAULT, listener(output),
                                                  FinishOptions.DEFAULT, monitor, output)),
                       createFinishBranch("Finish Hotfix", ActionIds.flowHotfixFinish, "hotfix", (flow, branch, version, output, monitor) ->
                               flow.finishHotfix(branch, false, true, null, true, false, true, version, listener(output),
                                                 FinishOptions.DEFAULT, monitor, output)));
    }

    interface StartWork {
        void run(@NotNull GitFlowCommands flow, @NotNull String name, @NotNull CommandOutput output, @NotNull ProgressMonitor monitor)
                throws RepositoryException;
    }

    interface FinishWork {
        void run(@NotNull GitFlowCommands flow, @NotNull BranchRef2 branch, @NotNull String version, @NotNull CommandOutput output,
                 @NotNull ProgressMonitor monitor) throws RepositoryException;
    }

    // the graph menu's Start Release/Hotfix/Support: a new branch of the kind (its Git-Flow prefix and the version typed)
    @NotNull
    private Action2 createStartBranch(@NotNull String text, @NotNull Event2 id, @NotNull String kind, @NotNull String prompt,
                                      @NotNull StartWork start) {
        return BranchActions.create(stateProvider, text, id, event -> event.getRepository().getHeadCommit() != null, event -> {
            final TextInputDialog dialog = new TextInputDialog("std" + id.getActionId(), text, "Start a new " + kind + " branch",
                    prompt, "", false, false, null, "Start", reporter);
            dialog.show(result -> {
                if (result == AbstractInputDialog.OK) {
                    final String name = dialog.getText().strip();
                    runFlow(text, event.getRepository(), (flow, client, output, monitor) -> start.run(flow, name, output, monitor));
                }
            });
        });
    }

    // the graph menu's Finish Release/Hotfix on the checked-out branch of the kind: merged into the master and the develop
    // branch, tagged with its version and deleted, after the user confirms
    @NotNull
    private Action2 createFinishBranch(@NotNull String text, @NotNull Event2 id, @NotNull String kind, @NotNull FinishWork finish) {
        return BranchActions.create(stateProvider, text, id, event -> version(event, kind) != null, event -> {
            final BranchRef2 branch = Check.notNull(event.getRepository().getBranch());
            final String version = Check.notNull(version(event, kind));
            new ConfirmDialog("std" + id.getActionId(), text, "Finish " + kind + " '" + version + "'?",
                              "'" + branch.getShortName() + "' is merged into the master and the develop branch, tagged '" + version
                              + "' and deleted.", "Finish", false, reporter).show(option -> {
                if (option == ConfirmDialog.CONFIRMED) {
                    runFlow(text, event.getRepository(), (flow, client, output, monitor) -> finish.run(flow, branch, version, output, monitor));
                }
            });
        });
    }

    // the version of the checked-out branch of the kind (the name after its Git-Flow prefix), null on another branch
    @Nullable
    private static String version(@NotNull RepoEvent event, @NotNull String kind) {
        final BranchRef2 branch = event.getRepository().getBranch();
        final String prefix = event.getRepository().getConfigFile().getString("gitflow", "prefix", kind);
        return branch == null || prefix == null || !branch.getShortName().startsWith(prefix)
               || branch.getShortName().length() == prefix.length() ? null : branch.getShortName().substring(prefix.length());
    }

    @NotNull
    private Action2 createStart() {
        return BranchActions.create(stateProvider, "Start Feature", ActionIds.flowFeatureStart, event -> event.getRepository().getHeadCommit() != null, event -> {
            final TextInputDialog dialog = new TextInputDialog("stdFeatureStart", "Start Feature", "Start a new feature branch",
                    "Enter the name of the feature.", "", false, false, null, "Start", reporter);
            dialog.show(result -> {
                if (result == AbstractInputDialog.OK) {
                    final String name = dialog.getText().strip();
                    runFlow("Start Feature", event.getRepository(), (flow, client, output, monitor) ->
                            flow.startNewFeature(name, null, listener(output), monitor, output));
                }
            });
        });
    }

    // Integrate Main (the graph menu's under its flowIntegrateDevelop id): the FeatureAction on the checked-out
    // feature branch, against the develop branch
    @NotNull
    private Action2 createIntegrate(@NotNull Event2 id) {
        final Action2 integrate = new FeatureAction("Integrate Main", this::isFeatureBranch, GitFlowActions::currentBranch, stateProvider) {
            @Override
            protected void performOperation(@NotNull BranchRef2 feature, @NotNull FeatureTarget target, @NotNull RepoEvent selection,
                                            @NotNull ActionContext model) {
                runFlow("Integrate Main", selection.getRepository(), (flow, client, output, monitor) ->
                        flow.integrateMain(feature, listener(output), monitor, output, reporter));
            }
        };
        integrate.setText("Integrate Main");
        integrate.bindTo(id);
        return integrate;
    }

    // Finish Feature: the FeatureAction with FinishFeatureDialog (merge commit or squash, the merge message,
    // delete the branch, push the develop branch where there is a remote, to the remote it pulls from and pushes to); the
    // message replaces git-flow's in the merge commit the finish made
    @NotNull
    private Action2 createFinish() {
        final Action2 finish = new FeatureAction("Finish Feature", this::isFeatureBranch, GitFlowActions::currentBranch, stateProvider) {
            @Override
            protected void performOperation(@NotNull BranchRef2 feature, @NotNull FeatureTarget target, @NotNull RepoEvent selection,
                                            @NotNull ActionContext model) {
                final ConversationRef repository = selection.getRepository();
                final BranchRef2 develop = target.branch();
                final String defaultMessage = "Merge branch '" + feature.getShortName() + "' into " + develop.getShortName();
                final FinishFeatureDialog dialog = new FinishFeatureDialog(feature, develop, !repository.getRemotes().getAll().isEmpty(), true, true,
                        app.getConfigStore(), new DialogSettingsStore(app.getConfigStore()), new LazyRef<>(defaultMessage), defaultMessage, repository,
                        new UiPreferences(app.getConfigStore()), null, reporter);
                dialog.show(option -> {
                    if (option != BaseDialog.OK) {
                        return;
                    }
                    final boolean merge = dialog.isMergeCommitted();
                    final String message = dialog.getMessage();
                    final boolean delete = dialog.isDeleteBranch();
                    if (!dialog.isPushed()) {
                        finish(repository, feature, develop, merge, message, defaultMessage, delete, false, null);
                        return;
                    }
                    forwardToRemote(target.remotes(), remote -> finish(repository, feature, develop, merge, message, defaultMessage, delete, true,
                                                                       (Remote) remote));
                });
            }
        };
        finish.setText("Finish Feature");
        finish.bindTo(ActionIds.flowFeatureFinish);
        return finish;
    }

    // git flow feature finish, the message put into the merge commit, the develop branch pushed (to the remote, else origin)
    private void finish(@NotNull ConversationRef repository, @NotNull BranchRef2 feature, @NotNull BranchRef2 develop, boolean merge,
                        @Nullable String message, @NotNull String defaultMessage, boolean delete, boolean push, @Nullable Remote remote) {
        runFlow("Finish Feature", repository, (flow, client, output, monitor) -> {
            final String before = client.run(output, CancelToken.NONE, "rev-parse", develop.getName()).strip();
            flow.finish(feature, merge ? MergeStrategy.MERGE : MergeStrategy.SQUASH, delete, listener(output), monitor, output);
            final String[] merged = client.run(output, CancelToken.NONE, "rev-list", "--parents", "-n", "1", develop.getName()).strip().split(" ");
            if (merge && message != null && !message.isBlank() && !message.strip().equals(defaultMessage)
                && merged.length == 3 && merged[1].equals(before) && develop.equals(client.getHeadBranch())) {
                client.run(output, CancelToken.NONE, "commit", "--amend", "-m", message.strip());
            }
            if (push) {
                new GitFlowRepository(client, Check.notNull(GitFlowSettings.of(client.getConfig())))
                        .publishBranch(develop, remote != null ? BranchRef2.createRemote(remote.getName(), develop.getShortName()) : null, false, output);
            }
        });
    }

    // Configure Features: the repository's Git-Flow settings (else its main or master branch, "develop" and the usual
    // prefixes) written and the develop branch created by git flow init
    @NotNull
    private Action2 createConfigure() {
        return BranchActions.create(stateProvider, "Configure Features", ActionIds.flowConfigure, event -> event.getRepository().getBranch() != null, event -> {
            final ConfirmDialog dialog = new ConfirmDialog("stdFeatureConfigure", "Configure Features",
                    "Use feature branches in this repository?",
                    "Git-Flow is set up: features start from the develop branch (created if missing) and are finished into it.",
                    "Configure", false, reporter);
            dialog.show(option -> {
                if (option == ConfirmDialog.CONFIRMED) {
                    runTask("Configure Features", event.getRepository(), (client, output, monitor) -> {
                        GitFlowSettings settings = GitFlowSettings.of(client.getConfig());
                        if (settings == null) {
                            settings = GitFlowSettings.defaults(client.getConfig(), client.getHeadBranch());
                        }
                        final GitFlowRepository repository = new GitFlowRepository(client, settings);
                        // the develop branch made from the main one where it is missing (git flow init refuses to guess it)
                        repository.init(true, output);
                        new GitFlowCommands(settings, client, repository).init(true, output);
                    });
                }
            });
        });
    }

    // the checked-out branch of the shown tab as a branch selection (the feature actions' host)
    @Nullable
    private static BranchSelection currentBranch(@NotNull RepoEvent event) {
        final BranchRef2 branch = event.getRepository().getBranch();
        return branch == null ? null : new BranchSelection(null, List.of(new CurrentBranchItem(branch, null, null, TrackingStatus.NONE, 0, 0, true)),
                                                           List.of(), List.of(), List.of(), List.of(), false, false, false);
    }

    // whether the branch is a feature branch of the shown repository's Git-Flow settings
    private boolean isFeatureBranch(@NotNull BranchRef2 branch) {
        final RepoEvent event = stateProvider.getEvent();
        if (event == null) {
            return false;
        }
        final Repository config = event.getRepository().getConfigFile();
        if (config.getString("gitflow", "branch", "develop") == null) {
            return false;
        }
        final String prefix = config.getString("gitflow", "prefix", "feature");
        final String featurePrefix = prefix != null ? prefix : "feature/";
        final String name = branch.getShortName();
        return branch.isLocalBranch() && name.startsWith(featurePrefix) && name.length() > featurePrefix.length();
    }

    @NotNull
    private static GitFlowListener listener(@NotNull CommandOutput output) {
        return (branch, from) -> output.log("'" + branch.getShortName() + "' updated from '" + from.getShortName() + "'");
    }

    interface FlowWork {
        void run(@NotNull GitFlowCommands flow, @NotNull Repository7 client, @NotNull CommandOutput output, @NotNull ProgressMonitor monitor)
                throws RepositoryException;
    }

    interface ClientWork {
        void run(@NotNull Repository7 client, @NotNull CommandOutput output, @NotNull ProgressMonitor monitor) throws RepositoryException;
    }

    private void runFlow(@NotNull String label, @NotNull ConversationRef repository, @NotNull FlowWork work) {
        runTask(label, repository, (client, output, monitor) -> {
            final GitFlowSettings settings = GitFlowSettings.of(client.getConfig());
            if (settings == null) {
                throw new RepositoryException(NOT_CONFIGURED, "Configure the features first.");
            }
            work.run(new GitFlowCommands(settings, client, new GitFlowRepository(client, settings)), client, output, monitor);
        });
    }

    // runs the work as a git task of the repository; then (also after a failure) the tab reads it again
    private void runTask(@NotNull String label, @NotNull ConversationRef repository, @NotNull ClientWork work) {
        final GitContext context = new GitContext(app, app.getConfig().getGitSettings().getExecutableOrDefault(), repository, reporter);
        final Runnable refreshTab = refresh.get();
        context.getTaskRunner().run(new RepositoryTask(repository) {
            @Nullable
            @Override
            protected EdtTask execute(@NotNull TreeKey root, @NotNull Repository7 client, @NotNull ExecutionScope scope,
                                      @NotNull ProgressMonitor trace, @NotNull Action3 progress, @NotNull CancelToken cancel) throws RepositoryException {
                try {
                    work.run(client, CommandOutput.NULL, trace);
                } finally {
                    Cleanup.asyncExec(refreshTab, reporter);
                }
                return null;
            }
        }, new TaskLabel(label));
    }
}
