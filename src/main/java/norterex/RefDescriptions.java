/*
 * Builds a text description of a snapshot's refs, with one smart-link line per ref, and reports
 * whether a snapshot holds a primary kind of ref.
 */
package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class RefDescriptions {
	/**
	 * True for a branches-only snapshot when remotes exist, or for a snapshot holding only tags or
	 * only commits.
	 */
	public static boolean hasPrimaryRefs(@NotNull RefSnapshot snapshot, @NotNull Remotes remotes) {
		return SmartLink.hasRemotes(remotes) && snapshot.hasOnlyKinds(RefKind.branchLocal, RefKind.branchRemote)
			|| snapshot.hasExactKinds(RefKind.tag)
			|| snapshot.hasExactKinds(RefKind.commit);
	}

	public static @NotNull String describeRefs(@NotNull RefSnapshot snapshot, @NotNull Remotes remotes, @NotNull LinkOptions linkOptions) {
		StringBuilder result = new StringBuilder();

		// The snapshot's getters return an empty list or null unless it holds just that kind, so
		// at most one of the three blocks below adds lines.
		for(BranchListItem branch : (List<BranchListItem>) snapshot.getBranchRefs()) {
			appendRefLine(result, branch.getRepo(), branch.getWorktree().getName(), remotes, linkOptions);
		}

		for(BranchListItem tag : (List<BranchListItem>) snapshot.getTagRefs()) {
			appendRefLine(result, tag.getRepo(), tag.getWorktree().getName(), remotes, linkOptions);
		}

		RefListItem commit = snapshot.getCommit();
		if (commit != null) {
			appendRefLine(result, commit.getCommitId(), commit.getWorktree().getName(), remotes, linkOptions);
		}

		return result.toString();
	}

	private static void appendRefLine(@NotNull StringBuilder result, @NotNull CommitId commitId, @Nullable String refName, @NotNull Remotes remotes, @Nullable LinkOptions linkOptions) {
		// A new line goes between entries but never before the first.
		if (result.length() > 0) {
			result.append('\n');
		}

		result.append(CommitDetails.formatSmartLink(commitId, remotes, refName, Check.notNull(linkOptions)));
	}
}
