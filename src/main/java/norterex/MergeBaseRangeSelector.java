/*
 * Runs as a repository task that resolves the feature and base refs to commits, finds their merge
 * bases, and returns a task for later execution. That task shows a warning from
 * FeatureRangeAction.createRangeDialog, or reveals the feature commit and the single merge base
 * through the repository controls.
 */
package norterex;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

class MergeBaseRangeSelector extends RangeSelector {
	final BranchRef2 featureRef;
	final BranchRef2 baseRef;
	final RepoControls sink;

	MergeBaseRangeSelector(final FeatureRangeAction owner, final ObjectReader reader, final BranchRef2 featureRef, final BranchRef2 baseRef, final RepoControls sink) {
		super(reader);

		this.featureRef = featureRef;
		this.baseRef = baseRef;
		this.sink = sink;
	}

	@Override
	public @NotNull EdtTask run(final @NotNull RepositoryScope repositoryHandle, final @NotNull CancelToken cancel, final @NotNull ProgressMonitor action, final @NotNull ErrorReporter context) throws RepositoryException {
		final Repository6 repository = repositoryHandle.getRepositoryHandle().getRepository();
		final RefResolver refContext = RefResolver.of(repository);
		// A missing ref ends the task early with its own dialog key; the base ref is resolved only
		// after the feature ref resolves.
		final CommitId featureCommitId = refContext.resolve(featureRef);
		if (featureCommitId == null) {
			return FeatureRangeAction.createRangeDialog("stdBranchSelectFeatureRangeFeatureRefMissing", "Could not select the feature range.", "Feature ref '" + featureRef.getName() + "' no longer exists.");
		}
		final CommitId baseCommitId = refContext.resolve(baseRef);
		if (baseCommitId == null) {
			return FeatureRangeAction.createRangeDialog("stdBranchSelectFeatureRangeBaseRefMissing", "Could not select the feature range.", "Base ref '" + baseRef.getName() + "' no longer exists.");
		}
		final List<CommitId> mergeBases = MergeBaseFinder.findMergeBases(featureCommitId, baseCommitId, repository, action);
		// the range is only defined by exactly one merge base
		if (mergeBases.size() != 1) {
			// Zero bases and several bases share one dialog key and differ only in the detail
			// message.
			final String message = mergeBases.isEmpty() ? "No merge base was found." : "Multiple merge bases were found.";
			return FeatureRangeAction.createRangeDialog("stdBranchSelectFeatureRangeMergeBaseUnavailable", "Could not determine the merge space between feature ref '" + featureRef.getName() + "' and base ref '" + baseRef.getName() + "'.", message);
		}
		// A set collapses duplicates. When the feature commit is itself the merge base, for
		// example because the base already contains it, only one id remains.
		final Set<CommitId> commitIds = Set.copyOf(List.of(featureCommitId, mergeBases.getFirst()));
		// The reveal is deferred into the returned task, so the sink is used only when that task
		// runs.
		return taskHost -> sink.revealCommits(commitIds, true);
	}
}
