package norterex;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Git-Flow's feature, release, hotfix and support branches over a repository's Git-Flow settings: the checks and branch
 * upkeep every front end shares, and the hooks each front end (the git-flow tool, a plain-git one) does its way.
 */
abstract class GitFlowBase implements GitFlowCore {
    protected static final Logger LOG = LoggerFactory.getLogger("norterex.gitflow");
    protected static final FinishTarget DEFAULT_TARGET = FinishTarget.DEFAULT;

    @NotNull
    private final GitFlowSettings settings;
    @NotNull
    private final GitFlowOperations operations;
    // whether the front end finishes a feature into a branch it is told (else always into the develop branch)
    private final boolean finishesIntoTarget;

    protected GitFlowBase(@NotNull GitFlowSettings settings, @NotNull GitFlowOperations operations, boolean finishesIntoTarget) {
        this.settings = settings;
        this.operations = operations;
        this.finishesIntoTarget = finishesIntoTarget;
    }

    protected abstract BranchRef2 startFeature(@NotNull String feature, @Nullable BranchRef2 startPoint, GitFlowListener listener,
                                               @NotNull ProgressMonitor progressMonitor, @NotNull CommandOutput commandOutput)
            throws RepositoryException;

    // deleteBranch false keeps the feature branch; fetch first updates from the remote
    protected abstract void finishFeature(@NotNull BranchRef2 branch, @Nullable String target, @NotNull MergeStrategy mergeStrategy,
                                          boolean deleteBranch, boolean fetch, @NotNull GitFlowListener listener,
                                          @NotNull ProgressMonitor progressMonitor, @NotNull CommandOutput commandOutput)
            throws RepositoryException;

    protected abstract void rebaseFeature(@NotNull BranchRef2 branch, boolean updateLocalBranches, boolean updateParentBranch,
                                          @NotNull GitFlowListener listener, RebaseOptions options, @Nullable MergeParams params,
                                          @NotNull ProgressMonitor progressMonitor, @NotNull CommandOutput commandOutput,
                                          @Nullable ErrorReporter errorReporter) throws RepositoryException;

    protected abstract BranchRef2 startHotfix(@NotNull String hotfix, @Nullable BranchRef2 startPoint, boolean fetch,
                                              @NotNull GitFlowListener listener, @NotNull ProgressMonitor progressMonitor,
                                              @NotNull CommandOutput commandOutput) throws RepositoryException;

    protected abstract void finishHotfix(@NotNull BranchRef2 branch, boolean fetch, boolean createTag, @Nullable BranchRef2 base,
                                         boolean deleteBranch, boolean push, boolean backMerge, @Nullable String version,
                                         @NotNull GitFlowListener listener, @NotNull FinishOptions options,
                                         @NotNull ProgressMonitor progressMonitor, @NotNull CommandOutput commandOutput)
            throws RepositoryException;

    protected abstract BranchRef2 startRelease(@NotNull String version, @Nullable BranchRef2 startPoint, boolean fetch,
                                               @NotNull GitFlowListener listener, @NotNull ProgressMonitor progressMonitor,
                                               @NotNull CommandOutput commandOutput) throws RepositoryException;

    protected abstract void finishRelease(@NotNull BranchRef2 branch, boolean fetch, boolean createTag, @Nullable BranchRef2 base,
                                          boolean deleteBranch, boolean push, @Nullable String version, @NotNull FinishTarget target,
                                          @NotNull GitFlowListener listener, @NotNull FinishOptions options,
                                          @NotNull ProgressMonitor progressMonitor, @NotNull CommandOutput commandOutput)
            throws RepositoryException;

    protected abstract BranchRef2 startSupport(@NotNull String version, @Nullable Commitish startPoint, boolean fetch,
                                               @NotNull ProgressMonitor progressMonitor, @NotNull CommandOutput commandOutput)
            throws RepositoryException;

    /** Start Feature: a new feature branch (the feature prefix and the name), from the develop branch or the start point. */
    @NotNull
    public final BranchRef2 startNewFeature(@NotNull String feature, @Nullable BranchRef2 startPoint, @NotNull GitFlowListener listener,
                                            @NotNull ProgressMonitor progressMonitor, @NotNull CommandOutput commandOutput)
            throws RepositoryException {
        checkReady();
        if (feature.isBlank() || feature.chars().anyMatch(Character::isWhitespace)) {
            throw new RepositoryException("Invalid feature name '" + feature + "'.", "The name must not be empty nor contain blanks.");
        }
        return startFeature(feature, startPoint, listener, progressMonitor, commandOutput);
    }

    /** Integrate Main: the feature branch rebased onto the latest develop branch. */
    public final void integrateMain(@NotNull BranchRef2 feature, @NotNull GitFlowListener listener, @NotNull ProgressMonitor progressMonitor,
                                    @NotNull CommandOutput commandOutput, @Nullable ErrorReporter errorReporter) throws RepositoryException {
        checkFeature(feature);
        rebaseFeature(feature, false, true, listener, RebaseOptions.DEFAULT, null, progressMonitor, commandOutput, errorReporter);
    }

    /** Finish Feature: the feature branch goes into the develop branch as the strategy says, and is deleted if asked. */
    public final void finish(@NotNull BranchRef2 feature, @NotNull MergeStrategy mergeStrategy, boolean deleteBranch,
                             @NotNull GitFlowListener listener, @NotNull ProgressMonitor progressMonitor,
                             @NotNull CommandOutput commandOutput) throws RepositoryException {
        checkFeature(feature);
        finishFeature(feature, finishesIntoTarget ? settings.getDevelopBranchName() : null, mergeStrategy, deleteBranch, false, listener,
                      progressMonitor, commandOutput);
    }

    private void checkFeature(@NotNull BranchRef2 feature) throws RepositoryException {
        checkReady();
        if (!settings.isFeatureBranch(feature)) {
            throw new RepositoryException("'" + feature.getShortName() + "' is no feature branch.",
                                          "Feature branches start with '" + settings.getFeaturePrefix() + "'.");
        }
    }

    private void checkReady() throws RepositoryException {
        if (!operations.isInitialized()) {
            throw new RepositoryException("Git-Flow is not configured for this repository.", "Configure the features first.");
        }
        if (operations.isRunning()) {
            throw new RepositoryException("A merge, rebase, cherry-pick or revert is under way.", "Continue or abort it first.");
        }
    }

    @NotNull
    protected final CommandLog createCommandLog() {
        return new CommandLog();
    }

    /** The branch of that name on the same side as the given one: local, or on the same remote. */
    @NotNull
    protected final BranchRef2 prefixedBranch(@NotNull BranchRef2 branch, @NotNull String name, @NotNull String kind) throws RepositoryException {
        if (branch.isLocalBranch()) {
            return BranchRef2.forLocalBranch(name);
        }
        RemoteInfo remote = branch.getRemoteInfo();
        if (remote == null) {
            throw new RepositoryException("'" + branch.getShortName() + "' is no " + kind + " branch.");
        }
        return BranchRef2.createRemote(remote.getName(), name);
    }

    @NotNull
    protected final BranchSet toBranchSet(@NotNull BranchRef2[] branches) {
        return new BranchSet(List.of(branches));
    }

    /** Fetches the branch and the set's branches from their remotes. */
    protected final void updateBranches(@NotNull BranchRef2 branch, @NotNull BranchSet branches, @NotNull CommandOutput commandOutput)
            throws RepositoryException {
        List<BranchRef2> all = new ArrayList<>(branches.branches());
        if (!all.contains(branch)) {
            all.add(branch);
        }
        operations.updateBranchSet(new BranchSet(all), commandOutput, Action3.NONE);
    }

    /** Brings a local branch up to its remote branch (fast-forward only if asked); the listener and the log are told. */
    protected final void syncBranch(@NotNull BranchRef2 branch, boolean fastForwardOnly, @NotNull GitFlowListener listener,
                                    @NotNull CommandLog commandLog, @NotNull CommandOutput commandOutput) throws RepositoryException {
        BranchRef2 origin = findOriginBranch(branch);
        if (origin == null) {
            return;
        }
        try {
            operations.mergeBranch(origin, null, branch, fastForwardOnly, commandOutput, Action3.NONE, CancelToken.NONE);
        } catch (RepositoryException ex) {
            throw commandLog.wrap(ex);
        }
        commandLog.add("'" + branch.getShortName() + "' updated from '" + origin.getShortName() + "'");
        listener.branchUpdated(branch, origin);
    }

    /** The remote branch a local branch is kept with (its configured remote, else "origin"), if the repository has it. */
    @Nullable
    protected final BranchRef2 findOriginBranch(@NotNull BranchRef2 branch) throws RepositoryException {
        if (!branch.isLocalBranch()) {
            return null;
        }
        Config2 config = operations.getConfiguration();
        String remote = config.getRepository().getConfig().getString("branch", branch.getShortName(), "remote");
        BranchRef2 origin = BranchRef2.createRemote(remote != null && !remote.equals(".") ? remote : "origin", branch.getShortName());
        return config.resolveRevision(origin) != null ? origin : null;
    }

    /** Deletes a local branch, and its remote branch too if asked. */
    protected final void pruneBranch(@NotNull BranchRef2 branch, boolean includeRemote, @NotNull ProgressMonitor progressMonitor,
                                     @NotNull CommandOutput commandOutput) throws RepositoryException {
        BranchRef2 origin = includeRemote ? findOriginBranch(branch) : null;
        operations.deleteBranch(branch, commandOutput);
        if (origin != null) {
            operations.deleteBranch(origin, commandOutput);
        }
    }
}
