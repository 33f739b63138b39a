/*
 * Callback that may add working-tree nodes to the list GraphLayout2 prepares and returns the
 * working-tree node or null; NONE leaves the list unchanged.
 */
package norterex;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public interface WorkingTreeProvider {
	WorkingTreeProvider NONE = (nodes, headCommitInfoProvider) -> null;

	@Nullable
	WorkingTreeCommit prependWorkingTree(List<CommitEntry> nodes, LogUpdater headCommitInfoProvider);
}
