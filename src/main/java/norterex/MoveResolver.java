package norterex;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Computes the changes of a file pair and adds the changes of related sources to an existing
 * {@link DiffResult}.
 */
final class MoveResolver {
	@NotNull
	private final DiffOptions3 settings;

	MoveResolver() {
		this.settings = Change.defaultOptions();
	}

	@NotNull
	DiffResult diff(
			@NotNull FileContents2 contents,
			@NotNull MatchGroup group,
			@NotNull Monitor2 monitor) throws CancelledException {
		return MoveDetector.computeChanges(contents, group, this.settings, monitor);
	}

	/**
	 * Returns a copy of {@code commit} whose changes and pending pairs also contain those of the
	 * given related sources.
	 */
	@NotNull DiffResult applyRelated(
			@NotNull DiffResult commit,
			@NotNull List rights,
			@NotNull Monitor2 monitor) throws CancelledException {
		var leftChanges = commit.leftChanges();
		var rightChanges = commit.rightChanges();
		final var pendingPairs = new ArrayList<>(commit.pendingPairs());
		for (final MoveMatchSource related : (List<MoveMatchSource>) rights) {
			monitor.checkCancelled(0);
			final var diff = this.diff(related.getOptions(), MatchGroup.of(related), monitor);
			leftChanges = leftChanges.plus(diff.leftChanges());
			rightChanges = rightChanges.plus(diff.rightChanges());
			pendingPairs.addAll(diff.pendingPairs());
		}
		// pairs and related pairs pass through unchanged
		return new DiffResult(
				commit.pairs(),
				commit.relatedPairs(),
				leftChanges,
				rightChanges,
				pendingPairs
		);
	}
}
