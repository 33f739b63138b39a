package norterex;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class RefGroup {
	private final List items;

	public RefGroup(@NotNull List items) {
		this.items = items;
	}

	/**
	 * The refs of a commit shown as one group: each local branch at the commit whose upstream points at the same
	 * commit, followed by that upstream (the branch is in sync with its remote); null when the commit has none.
	 */
	public static @Nullable RefGroup forCommit(@NotNull CommitEntry entry, @NotNull GraphLayout2 snapshot) {
		final CommitId commit = entry.getCommitId();
		if (commit == null || snapshot.getRefSource() == null) {
			return null;
		}
		final Set<BranchRef2> refs = snapshot.getRefs(commit);
		final List<DragItem> items = new ArrayList<>();
		for (BranchRef2 ref : new TreeSet<>(refs)) {
			final BranchRef2 upstream = ref.isLocalBranch() ? snapshot.getRefSource().getRefRelations().getRelatedRef(ref) : null;
			if (upstream != null && refs.contains(upstream)) {
				items.add(() -> ref);
				items.add(() -> upstream);
			}
		}
		return items.isEmpty() ? null : new RefGroup(items);
	}

	/** The group's items (each a ref), in the group's order. */
	public @NotNull List getItems() {
		return items;
	}

	public @NotNull List getDistinctRefs() {
		return Joiner.asList((Set) this.items.stream().map((item) -> ((DragItem)item).getRef()).collect(Collectors.toSet()));
	}
}
