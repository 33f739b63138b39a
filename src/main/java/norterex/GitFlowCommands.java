/*
 * Runs git-flow branch operations by building argument lists for the external git-flow feature,
 * hotfix, release, support and init subcommands and running them through the repository's git-flow
 * runner. Each start method returns a local branch ref made from the configured prefix plus the
 * given name, and each finish or rebase method strips that prefix off again before passing the
 * name on. Every runner failure passes through wrapError, which swaps in an install hint when
 * git-flow cannot be detected. Feature rebase can first update and sync the develop and feature
 * branches, then runs the rebase inside delegate.runPlan.
 */
package norterex;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class GitFlowCommands extends GitFlowBase {
	/**
	 * Carried by the exception that wrapError builds when git-flow is not detected or detection
	 * itself fails.
	 */
	private static final String INSTALL_HINT = "Git-Flow seems not to be present in your system. " +
			"Consider to switch to " + ProductInfo.getAppVersion() +
			"'s internal Git-Flow implementation in the Preferences.";
	private final GitFlowSettings settings;
	private final Repository7 repository;
	private final GitFlowOperations delegate;

	public GitFlowCommands(@NotNull GitFlowSettings settings, @NotNull Repository7 repository,
			@NotNull GitFlowOperations delegate) {
		super(settings, delegate, false);
		this.settings = settings;
		this.repository = repository;
		this.delegate = delegate;
	}

	@Override
	protected BranchRef2 startFeature(@NotNull String feature, @Nullable BranchRef2 startPoint,
			GitFlowListener listener, @NotNull ProgressMonitor progressMonitor,
			@NotNull CommandOutput commandOutput) throws RepositoryException {
		List<String> args = new ArrayList<>();
		args.add("start");
		args.add(feature);
		// The start point is passed only when one is given and the START_POINT setting is enabled;
		// otherwise the command gets just the name.
		if (startPoint != null && GitFlowSettings.START_POINT.isEnabled()) {
			args.add(startPoint.getName());
		}
		runGitFlow("feature", args, commandOutput);
		// The ref is computed, not read back from git: for prefix "feature/" and name "login" it
		// is the local branch "feature/login".
		return BranchRef2.forLocalBranch(settings.getFeaturePrefix() + feature);
	}

	@Override
	protected void finishFeature(@NotNull BranchRef2 branch, @Nullable String target, @NotNull MergeStrategy mergeStrategy,
			boolean keepBranches, boolean fastForward, @NotNull GitFlowListener listener,
			@NotNull ProgressMonitor progressMonitor, @NotNull CommandOutput commandOutput) throws RepositoryException {
		// Only the default target is handled here; a non-null target fails the check.
		Check.that(target == null);
		List<String> args = new ArrayList<>();
		args.add("finish");
		// The flags are added in a fixed order, and the unprefixed branch name always goes last,
		// after every flag.
		if (fastForward) {
			args.add("-F");
		}
		if (mergeStrategy == MergeStrategy.REBASE) {
			args.add("-r");
		} else if (mergeStrategy == MergeStrategy.SQUASH) {
			args.add("-S");
		}
		if (!keepBranches) {
			args.add("-k");
		}
		// stripPrefix throws if the branch is not under the feature prefix, so no command runs for
		// a branch of another kind.
		args.add(stripPrefix(branch, settings.getFeaturePrefix()));
		runGitFlow("feature", args, commandOutput);
	}

	@Override
	protected void rebaseFeature(@NotNull BranchRef2 branch, boolean updateLocalBranches, boolean updateParentBranch,
			@NotNull GitFlowListener listener, RebaseOptions options, @Nullable MergeParams params,
			@NotNull ProgressMonitor progressMonitor,
			@NotNull CommandOutput commandOutput, @Nullable ErrorReporter errorReporter) throws RepositoryException {
		// The log is used only by the two syncBranch calls below.
		CommandLog commandLog = createCommandLog();
		// Only the parent-updating mode is handled; passing false fails the check.
		Check.that(updateParentBranch);
		if (updateLocalBranches) {
			BranchRef2 developBranch = prefixedBranch(branch, settings.getDevelopBranchName(), "feature");
			BranchSet localBranches = toBranchSet(new BranchRef2[]{developBranch});
			// Both branches are updated against the same one-branch set, then develop is synced
			// before the feature branch.
			updateBranches(branch, localBranches, commandOutput);
			updateBranches(developBranch, localBranches, commandOutput);
			syncBranch(developBranch, true, listener, commandLog, commandOutput);
			syncBranch(branch, true, listener, commandLog, commandOutput);
			BranchRef2 originBranch = findOriginBranch(developBranch);
			// When develop has an origin branch, the local develop is pruned and the origin branch
			// is checked out before the rebase runs.
			if (originBranch != null) {
				pruneBranch(developBranch, false, progressMonitor, commandOutput);
				delegate.checkoutBranch(originBranch, commandOutput);
			}
		}
		// The rebase runs as a plan named "Rebase"; the git-flow call writes to the plan's own
		// output, not to commandOutput.
		delegate.runPlan((planOutput, planHook) -> {
			List<String> args = new ArrayList<>();
			args.add("rebase");
			args.add(stripPrefix(branch, settings.getFeaturePrefix()));
			runGitFlow("feature", args, planOutput);
		}, "Rebase", true, commandOutput, Action3.NONE, params, errorReporter);
	}

	@Override
	protected BranchRef2 startHotfix(@NotNull String hotfix, @Nullable BranchRef2 startPoint, boolean fastForward,
			@NotNull GitFlowListener listener, @NotNull ProgressMonitor progressMonitor,
			@NotNull CommandOutput commandOutput) throws RepositoryException {
		List<String> args = new ArrayList<>();
		args.add("start");
		args.add(hotfix);
		// Same start-point rule as startFeature.
		if (startPoint != null && GitFlowSettings.START_POINT.isEnabled()) {
			args.add(startPoint.getName());
		}
		runGitFlow("hotfix", args, commandOutput);
		return BranchRef2.forLocalBranch(settings.getHotfixPrefix() + hotfix);
	}

	@Override
	protected void finishHotfix(@NotNull BranchRef2 branch, boolean fastForward, boolean createTag,
			@Nullable BranchRef2 base, boolean keepBranches, boolean push, boolean backMerge, @Nullable String version,
			@NotNull GitFlowListener listener, @NotNull FinishOptions options, @NotNull ProgressMonitor progressMonitor,
			@NotNull CommandOutput commandOutput) throws RepositoryException {
		List<String> args = new ArrayList<>();
		args.add("finish");
		// Options that are switched off add a flag (-k, -b, -n), while -F and -p are added when
		// their options are on.
		if (fastForward) {
			args.add("-F");
		}
		if (push) {
			args.add("-p");
		}
		if (!keepBranches) {
			args.add("-k");
		}
		if (!backMerge) {
			args.add("-b");
		}
		if (!createTag) {
			args.add("-n");
		}
		Path tempFile = null;
		// The version reaches git-flow as a temporary file, made from the version in the
		// repository directory, whose absolute path follows -f.
		if (version != null) {
			args.add("-f");
			tempFile = TempFiles.createTempFile(version, repository.getLocations().getDirectory());
			args.add(FilePaths.getAbsolutePathString(tempFile));
		}
		args.add(stripPrefix(branch, settings.getHotfixPrefix()));
		// The finally block deletes the temporary file whether git-flow succeeds or throws.
		try {
			runGitFlow("hotfix", args, commandOutput);
		} finally {
			if (tempFile != null) {
				TempFiles.delete(tempFile);
			}
		}
	}

	@Override
	public void init(boolean createMissingDevelopBranch, @NotNull CommandOutput commandOutput) throws RepositoryException {
		// Settings are applied with the delegate's configuration before init runs with --defaults;
		// createMissingDevelopBranch is not read.
		GitFlowSettings.applyConfig(settings, delegate.getConfiguration());
		List<String> args = new ArrayList<>();
		args.add("--defaults");
		runGitFlow("init", args, commandOutput);
	}

	@Override
	protected BranchRef2 startRelease(@NotNull String version, @Nullable BranchRef2 startPoint, boolean fastForward,
			@NotNull GitFlowListener listener, @NotNull ProgressMonitor progressMonitor,
			@NotNull CommandOutput commandOutput) throws RepositoryException {
		List<String> args = new ArrayList<>();
		args.add("start");
		// For release, -F comes before the version and the optional start point after it.
		if (fastForward) {
			args.add("-F");
		}
		args.add(version);
		if (startPoint != null && GitFlowSettings.START_POINT.isEnabled()) {
			args.add(startPoint.getName());
		}
		runGitFlow("release", args, commandOutput);
		return BranchRef2.forLocalBranch(settings.getReleasePrefix() + version);
	}

	@Override
	protected void finishRelease(@NotNull BranchRef2 branch, boolean fastForward, boolean createTag,
			@Nullable BranchRef2 base, boolean rebase, boolean push, @Nullable String version,
			@NotNull FinishTarget target, @NotNull GitFlowListener listener, @NotNull FinishOptions options,
			@NotNull ProgressMonitor progressMonitor,
			@NotNull CommandOutput commandOutput) throws RepositoryException {
		// Only a null base and DEFAULT_TARGET are handled; anything else fails these checks.
		Check.that(base == null);
		Check.that(target == DEFAULT_TARGET);
		List<String> args = new ArrayList<>();
		args.add("finish");
		if (fastForward) {
			args.add("-F");
		}
		if (push) {
			args.add("-p");
		}
		if (!rebase) {
			args.add("-k");
		}
		if (!createTag) {
			args.add("-n");
		}
		Path tempFile = null;
		// Same temporary-file handling as finishHotfix, including deletion in finally.
		if (version != null) {
			args.add("-f");
			tempFile = TempFiles.createTempFile(version, repository.getLocations().getDirectory());
			args.add(FilePaths.getAbsolutePathString(tempFile));
		}
		args.add(stripPrefix(branch, settings.getReleasePrefix()));
		try {
			runGitFlow("release", args, commandOutput);
		} finally {
			if (tempFile != null) {
				TempFiles.delete(tempFile);
			}
		}
	}

	@Override
	protected BranchRef2 startSupport(@NotNull String version, @Nullable Commitish startPoint, boolean fastForward,
			@NotNull ProgressMonitor progressMonitor, @NotNull CommandOutput commandOutput) throws RepositoryException {
		List<String> args = new ArrayList<>();
		args.add("start");
		if (fastForward) {
			args.add("-F");
		}
		args.add(version);
		// Unlike the other start methods, a start point is always passed: the given one if it is a
		// branch and START_POINT is enabled, otherwise the configured default, so a start point
		// that is not a branch falls back to the default.
		if (startPoint instanceof BranchRef2 b && GitFlowSettings.START_POINT.isEnabled()) {
			args.add(b.getName());
		} else {
			args.add(settings.getDefaultStartPoint());
		}
		runGitFlow("support", args, commandOutput);
		return BranchRef2.forLocalBranch(settings.getSupportPrefix() + version);
	}

	/**
	 * Every git-flow call goes through here, so each runner failure is rewritten by wrapError.
	 */
	private void runGitFlow(String command, List<String> args, @NotNull CommandOutput output) throws RepositoryException {
		try {
			repository.getGitFlow().runGitFlow(command, args, output);
		} catch (RepositoryException ex) {
			throw wrapError(ex);
		}
	}

	/**
	 * Returns the original exception when git-flow is detected in the git directory. When
	 * detection returns null, the hint-carrying exception thrown there is caught below, which logs
	 * both and returns a fresh one with the same hint; the same happens if detection itself
	 * throws.
	 */
	private RepositoryException wrapError(RepositoryException ex) {
		try {
			if (GitFlowChecks.detect(repository.getGitDir()) == null) {
				LOG.error(ex.getMessage(), ex);
				throw new RepositoryException(ex, "Could not invoke Git-Flow.", INSTALL_HINT);
			}
			return ex;
		} catch (RepositoryException exx) {
			LOG.error(ex.getMessage(), ex);
			LOG.error(exx.getMessage(), exx);
			return new RepositoryException(ex, "Could not invoke Git-Flow.", INSTALL_HINT);
		}
	}

	/**
	 * Appends a slash to the prefix if it is missing, so "feature" and "feature/" both turn
	 * "feature/login" into "login"; a branch such as "hotfix/x" throws instead.
	 */
	@NotNull
	private static String stripPrefix(@NotNull BranchRef2 branch, @NotNull String prefix) throws RepositoryException {
		if (!prefix.endsWith("/")) {
			prefix += "/";
		}
		String name = branch.getShortName();
		if (!name.startsWith(prefix)) {
			throw new RepositoryException("Branch '" + name + "' does not start with expected prefix '" + prefix + "'");
		}
		return name.substring(prefix.length());
	}

}
