/*
 * Holds an immutable, ordered list of changes that all share this list's kind, and each Change
 * passed in is checked against that kind. The constructor sorts by match group, then by start
 * position on the list's own side. checkSorted then demands strictly increasing order, so two
 * changes with equal group and start fail the check. plus, without and split never modify the
 * list; each builds a new one through the same constructor.
 */
package norterex;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * A sorted, duplicate-free list of same-kind {@link Change}s belonging to one side of a
 * {@link DiffResult}.
 */
public final class ChangeList implements Iterable<Change> {
	@NotNull
	private final ChangeKind2 kind;
	@NotNull
	private final List<Change> changes;

	@NotNull
	static ChangeList ofRemoved(@NotNull Iterable<Change> changes) {
		return new ChangeList(ChangeKind2.REMOVED, changes);
	}

	@NotNull
	static ChangeList ofAdded(@NotNull Iterable<Change> changes) {
		return new ChangeList(ChangeKind2.ADDED, changes);
	}

	private ChangeList(@NotNull ChangeKind2 kind, @NotNull Iterable<Change> changes) {
		this.kind = kind;
		final List<Change> copy = new ArrayList<>();
		for (final Change change : changes) {
			checkOwner(change);
			copy.add(change);
		}
		copy.sort(this::compareChanges);
		this.changes = List.copyOf(copy);
		// This runs after sorting, so it fails only on entries that compare equal, not on input
		// order.
		checkSorted();
	}

	@Override
	@NotNull
	public Iterator<Change> iterator() {
		return this.changes.iterator();
	}

	boolean isEmpty() {
		return this.changes.isEmpty();
	}

	@NotNull
	ChangeList plus(@NotNull Iterable<Change> additions) {
		final List<Change> copy = new ArrayList<>(this.changes);
		for (final Change addition : additions) {
			checkOwner(addition);
			copy.add(addition);
		}
		return new ChangeList(this.kind, copy);
	}

	@NotNull
	ChangeList without(@NotNull Set<Change> removed) {
		final List<Change> copy = new ArrayList<>();
		for (final Change change : this.changes)
			if (!removed.contains(change))
				copy.add(change);
		return new ChangeList(this.kind, copy);
	}

	/**
	 * Replaces {@code removedPart} by the pieces of it that lie before and after {@code addedPart}.
	 */
	@NotNull
	ChangeList split(@NotNull Change removedPart, @NotNull Change addedPart) {
		checkOwner(removedPart);
		checkOwner(addedPart);
		final int index = this.changes.indexOf(removedPart);
		Check.check(index >= 0);
		final List<Change> copy = new ArrayList<>(this.changes);
		copy.remove(index);
		// For example, a removed part from 10 to 30 and an added part from 15 to 20 put sub(10,
		// 15) and then sub(20, 30) where the removed part was. If the added part covers it fully,
		// the removed part is simply dropped.
		int targetIndex = index;
		if (removedPart.start < addedPart.start)
			copy.add(targetIndex++, removedPart.sub(removedPart.start, addedPart.start));
		if (addedPart.end < removedPart.end)
			copy.add(targetIndex, removedPart.sub(addedPart.end, removedPart.end));
		return new ChangeList(this.kind, copy);
	}

	int compareChanges(@NotNull Change left, @NotNull Change right) {
		checkOwner(left);
		checkOwner(right);
		final int byGroup = compareMatches(left.group, right.group);
		return byGroup != 0
				? byGroup
				: Integer.compare(this.sortKey(left), this.sortKey(right));
	}

	private void checkSorted() {
		for (int i = 1; i < this.changes.size(); i++)
			Check.check(this.compareChanges(this.changes.get(i - 1), this.changes.get(i)) < 0);
	}

	/**
	 * Removed changes are ordered by their left start and added changes by their right start.
	 */
	private int sortKey(@NotNull Change change) {
		return this.kind == ChangeKind2.REMOVED
				? change.range.leftStart()
				: change.range.rightStart();
	}

	private void checkOwner(@NotNull Change change) {
		Check.check(this.kind == change.kind);
	}

	/**
	 * Empty groups sort first and equal each other, and groups with the same source object are
	 * equal. Otherwise sources are ordered by their left description, then by their right one, and
	 * sources with equal descriptions fall through to sortKey.
	 */
	private static int compareMatches(@NotNull MatchGroup left, @NotNull MatchGroup right) {
		if (left.isEmpty() || right.isEmpty())
			return left.isEmpty() == right.isEmpty()
					? 0
					: (left.isEmpty() ? -1 : 1);
		if (left.source() == right.source())
			return 0;
		final MoveMatchSource leftSource = Check.nonNull(left.source());
		final MoveMatchSource rightSource = Check.nonNull(right.source());
		final int leftSide = leftSource.describe(Side2.LEFT)
				.compareTo(rightSource.describe(Side2.LEFT));
		return leftSide != 0
				? leftSide
				: leftSource.describe(Side2.RIGHT).compareTo(rightSource.describe(Side2.RIGHT));
	}
}
