package norterex;

import java.util.List;
import java.util.function.Supplier;

import com.miratra.norterex.ActionIds;
import com.miratra.norterex.AppContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The Branch menu's feature items (and toolbar buttons) over Git-Flow: Start Feature, Integrate Main (the current feature
 * branch rebased onto the develop branch), Finish Feature (merged into the develop branch) and Configure Features
 * ({@code git flow init} with the repository's branch names). They run the git-flow tool through GitFlowCommands as a git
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
        return List.of(createStart(), createIntegrate(), createFinish(), createConfigure());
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

    @NotNull
    private Action2 createIntegrate() {
        return BranchActions.create(stateProvider, "Integrate Main", ActionIds.integrateMain, event -> featureBranch(event) != null, event -> {
            final BranchRef2 feature = Check.notNull(featureBranch(event));
            runFlow("Integrate Main", event.getRepository(), (flow, client, output, monitor) ->
                    flow.integrateMain(feature, listener(output), monitor, output, reporter));
        });
    }

    // Finish Feature: the first-commit FinishFeatureDialog (merge commit or squash, the merge message, delete the branch,
    // push the develop branch where there is a remote); the message replaces git-flow's in the merge commit the finish made
    @NotNull
    private Action2 createFinish() {
        return BranchActions.create(stateProvider, "Finish Feature", ActionIds.flowFeatureFinish, event -> featureBranch(event) != null, event -> {
            final BranchRef2 feature = Check.notNull(featureBranch(event));
            final ConversationRef repository = event.getRepository();
            final BranchRef2 develop = BranchRef2.forLocalBranch(Check.notNull(repository.getConfigFile().getString("gitflow", "branch", "develop")));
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
                final boolean push = dialog.isPushed();
                runFlow("Finish Feature", repository, (flow, client, output, monitor) -> {
                    final String before = client.run(output, CancelToken.NONE, "rev-parse", develop.getName()).strip();
                    flow.finish(feature, merge ? MergeStrategy.MERGE : MergeStrategy.SQUASH, delete, listener(output), monitor, output);
                    final String[] merged = client.run(output, CancelToken.NONE, "rev-list", "--parents", "-n", "1", develop.getName()).strip().split(" ");
                    if (merge && message != null && !message.isBlank() && !message.strip().equals(defaultMessage)
                        && merged.length == 3 && merged[1].equals(before) && develop.equals(client.getHeadBranch())) {
                        client.run(output, CancelToken.NONE, "commit", "--amend", "-m", message.strip());
                    }
                    if (push) {
                        new GitFlowRepository(client, Check.notNull(GitFlowSettings.of(client.getConfig()))).publishBranch(develop, null, false, output);
                    }
                });
            });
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
                        new GitFlowCommands(settings, client, new GitFlowRepository(client, settings)).init(true, output);
                    });
                }
            });
        });
    }

    // the checked-out branch if it is a feature branch of the repository's Git-Flow settings
    @Nullable
    private static BranchRef2 featureBranch(@NotNull RepoEvent event) {
        final BranchRef2 branch = event.getRepository().getBranch();
        if (branch == null) {
            return null;
        }
        final Repository config = event.getRepository().getConfigFile();
        if (config.getString("gitflow", "branch", "develop") == null) {
            return null;
        }
        final String prefix = config.getString("gitflow", "prefix", "feature");
        final String featurePrefix = prefix != null ? prefix : "feature/";
        final String name = branch.getShortName();
        return branch.isLocalBranch() && name.startsWith(featurePrefix) && name.length() > featurePrefix.length() ? branch : null;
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
