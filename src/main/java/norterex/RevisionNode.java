/*
 * A RevisionBase node that passes null as the final base argument and answers the tag, local and
 * remote questions from its branch ref through getBranch().
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class RevisionNode extends RevisionBase {

	public RevisionNode(
		@NotNull BranchRef2 branch, @NotNull CommitId commit, @Nullable CommitId parent, boolean head, boolean lastOnLane,
		@Nullable SignMode signMode, @Nullable BranchRef2 startPoint, @Nullable Integer lane, @Nullable Integer lamp) {
		super(branch, commit, parent, head, lastOnLane, signMode, startPoint, lane, lamp, null);
	}

	/** The tag the node labels; null for a branch. */
	@Nullable
	public BranchRef2 getTag() {
		return getBranch().isTag() ? getBranch() : null;
	}

	public boolean isLocal() {
		return getBranch().isLocalBranch();
	}

	public boolean isRemote() {
		return getBranch().isRemoteBranch();
	}

}
