/*
 * Turns row-based drag selection calls into commit-based calls on the listener. Each operation
 * looks up the commit at its starting row through the owner's graph component; when no commit is
 * there it does nothing, and select calls return false. Parent operations first move to the row
 * found by findParentIndex and give up when none exists. Range operations pass the owners of the
 * graph edges at the end row as related objects, while single-row operations pass an empty list.
 */
package norterex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Bridges row-indexed drag gestures to commit-based range selection handling.
 */
class RowSelectionAdapter implements DragHandler {

	final RowSelectionListener listener;
	final Context owner;

	RowSelectionAdapter(Context owner, RowSelectionListener listener) {
		this.owner = owner;
		this.listener = listener;
	}

	@Override
	public boolean acceptsAfter(@NotNull List range, int row) {
		final int parentRow = findParentIndex(row);
		if (parentRow < 0) {
			return false;
		}

		return selectWithRelated(range, parentRow, null, true);
	}

	@Override
	public void dropAfter(@NotNull List range, int row) {
		final int parentRow = findParentIndex(row);
		if (parentRow < 0) {
			return;
		}

		updateSelection(range, parentRow, null, true);
	}

	@Override
	public boolean acceptsBefore(@NotNull List range, int row) {
		return selectWithRelated(range, row, null, true);
	}

	@Override
	public boolean accepts(@NotNull List range, int row, int to) {
		return selectWithRelated(range, row, to, false);
	}

	@Override
	public void dropBefore(@NotNull List range, int row) {
		updateSelection(range, row, null, true);
	}

	@Override
	public void dropOn(@NotNull List range, int row, int to) {
		updateSelection(range, row, to, false);
	}

	/**
	 * Collects the owner of every edge that the entry's graph model reports at the given row, in
	 * edge order and without removing duplicates.
	 */
	private List<Object> collectRelated(int row, CommitEntry entry) {
		List<Object> affected = new ArrayList<>();
		@SuppressWarnings("unchecked")
		final List<AbstractImageProvider> edges = (List<AbstractImageProvider>) entry.getNode().itemsAt(row);
		for (final AbstractImageProvider edge : edges) {
			affected.add(edge.getOwner());
		}
		return affected;
	}

	/**
	 * Returns the row of the single entry in getPendingChildren, using its getIdInt as the row. It
	 * is accepted only if it lies more than one row below and the graph component shows that same
	 * object there; otherwise the result is -1. Example: at row 4, an entry with id 7 yields 7,
	 * while id 5 yields -1.
	 */
	private int findParentIndex(int row) {
		final CommitEntry entry = (CommitEntry) owner.graphComponent.getCommitAt(row);
		if (entry == null) {
			return -1;
		}

		final List<CommitEntry> pendingChildren = entry.getPendingChildren();
		if (pendingChildren.size() != 1) {
			return -1;
		}

		final CommitEntry parent = pendingChildren.getFirst();
		final int parentRow = parent.getIdInt();
		if (parentRow > row + 1 && owner.graphComponent.getCommitAt(parentRow) == parent) {
			return parentRow;
		}

		return -1;
	}

	/**
	 * Returns false when the row holds no commit; otherwise it returns the listener's answer.
	 */
	private boolean selectWithRelated(@NotNull List<Integer> range, int row, @Nullable Integer to, boolean single) {
		final CommitEntry commit = (CommitEntry) owner.graphComponent.getCommitAt(row);
		if (commit == null) {
			return false;
		}
		if (owner.filterGroup != null && owner.filterGroup.accepts(range, commit, single)) {
			return true;
		}

		// The related objects are read at the end row, but from the start commit's graph model.
		final List<Object> related = to != null ? collectRelated(to, commit) : Collections.emptyList();
		return listener.accept(range, related, commit, single);
	}

	private void updateSelection(@NotNull List<Integer> range, int from, @Nullable Integer to, boolean single) {
		final CommitEntry commit = (CommitEntry) owner.graphComponent.getCommitAt(from);
		if (commit == null) {
			return;
		}
		if (owner.filterGroup != null && owner.filterGroup.drop(range, commit, single)) {
			return;
		}

		final List<Object> related = to != null ? collectRelated(to, commit) : Collections.emptyList();
		listener.onSelectionChanged(range, related, commit, single);
	}

}
