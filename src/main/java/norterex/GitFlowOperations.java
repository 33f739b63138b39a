/*
 * Declares the repository operations that git-flow commands call on their delegate: reading
 * configuration and state, and starting, finishing, merging, publishing, deleting, tagging,
 * renaming and checking out branches. Every method that acts on branches takes a CommandOutput,
 * and several take an Action3 plan hook. runPlan executes a BranchPlan under a name and hands it
 * its own output and hook, as GitFlowCommands.rebaseFeature shows.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface GitFlowOperations extends GitFlowCore {

	/**
	 * Throws ConfigurationException, while every other method here throws RepositoryException.
	 */
	Config2 getConfiguration() throws ConfigurationException;

	boolean isBranchPresent() throws RepositoryException;

	boolean isInitialized() throws RepositoryException;

	boolean isRunning() throws RepositoryException;

	void updateBranchSet(
		@NotNull BranchSet branchSet, @NotNull CommandOutput commandOutput, @NotNull Action3 planHook)
			throws RepositoryException;

	void startBranch(
		@NotNull Commitish branch, @Nullable String tagMessage, boolean isPublic, boolean force,
		@NotNull ProgressMonitor progressMonitor, @NotNull CommandOutput commandOutput, Action3 planHook)
			throws RepositoryException;

	void runCommand(
		@NotNull String name, @Nullable CommandArgs args, @NotNull CommandOutput commandOutput, Action3 planHook)
			throws RepositoryException;

	void finishBranch(
		@NotNull Commitish branch, boolean isRemote, @NotNull FinishTarget target, @Nullable String tagMessage,
		@NotNull CommandOutput commandOutput) throws RepositoryException;

	void checkoutBranch(
		@NotNull Commitish branch, @NotNull CommandOutput commandOutput) throws RepositoryException;

	/**
	 * from and commit may both be null; this is the only method here that takes a CancelToken.
	 */
	void mergeBranch(
		@Nullable Commitish from, @Nullable CommitId commit, @NotNull Commitish to, boolean isRemote,
		@NotNull CommandOutput commandOutput, @NotNull Action3 planHook, @NotNull CancelToken cancelToken)
			throws RepositoryException;

	void publishBranch(
		@NotNull BranchRef2 localBranch, @Nullable Commitish remoteBranch, boolean isMaintainer,
		@NotNull CommandOutput commandOutput) throws RepositoryException;

	void deleteBranch(@NotNull BranchRef2 branch, @NotNull CommandOutput commandOutput)
			throws RepositoryException;

	void tagBranch(
		@NotNull String id, @NotNull Commitish branch, boolean replaceExisting, @Nullable String message,
		@NotNull CommandOutput commandOutput) throws RepositoryException;

	void renameBranchWithMessage(
		@NotNull BranchRef2 fromBranch, @NotNull BranchRef2 toBranch, @Nullable String message,
		@NotNull CommandOutput commandOutput) throws RepositoryException;

	void renameBranch(
		@NotNull BranchRef2 fromBranch, @NotNull BranchRef2 toBranch, @NotNull CommandOutput commandOutput)
			throws RepositoryException;

	/**
	 * GitFlowCommands passes a lambda over (planOutput, planHook) and runs its git-flow command
	 * against planOutput.
	 */
	void runPlan(
		@NotNull BranchPlan plan, @NotNull String name, boolean report, @NotNull CommandOutput commandOutput,
		@NotNull Action3 planHook, @NotNull MergeParams params, @NotNull ErrorReporter errorReporter)
			throws RepositoryException;

	void reportProgress(@NotNull ProgressMonitor progressMonitor, @NotNull CommandOutput commandOutput)
			throws RepositoryException;

}
