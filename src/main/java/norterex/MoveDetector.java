package norterex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Detects block-level moves between the removed and added changes of a file pair.
 */
public abstract class MoveDetector {
	public static final MoveDetector DEFAULT = new NoOpMoveDetector();

	private static final List EMPTY_LIST = List.of();

	/**
	 * Runs move detection for {@code contents}.
	 *
	 * @param session
	 *            the session the result is for
	 * @param contents
	 *            the contents snapshot to diff
	 * @param monitor
	 *            the cancellation monitor
	 * @return the detection result
	 */
	@NotNull
	public abstract ActionKind detect(
			@NotNull Object session,
			@NotNull FileContents2 contents,
			@NotNull Monitor2 monitor) throws CancelledException;

	@NotNull
	static MatchContext createContext(@NotNull PairMode mode) {
		return new MatchContext(
				MoveDetection.createMatcher(mode),
				MoveDetector2.createMatcher(mode)
		);
	}

	/**
	 * Splits the ranges of {@code contents} into removed and added changes. Modifications that
	 * have an entry in the match index are kept together as pending pairs.
	 */
	@NotNull
	static DiffResult computeChanges(
			@NotNull FileContents2 contents,
			@NotNull MatchGroup group,
			@NotNull DiffOptions3 options,
			@NotNull Monitor2 monitor) throws CancelledException {
		final var removeds = new ArrayList<Change>();
		final var addeds = new ArrayList<Change>();
		final var pendings = new ArrayList<PendingPair>();
		for (final var change : contents.ranges()) {
			monitor.checkCancelled(0);
			if (isRemovalOnly(change))
				removeds.add(Change.create(contents.left(), change.leftStart(), change.leftEnd(), change, ChangeKind2.REMOVED, group));
			else if (isAdditionOnly(change))
				addeds.add(Change.create(contents.right(), change.rightStart(), change.rightEnd(), change, ChangeKind2.ADDED, group));
			else if (isModification(change)) {
				final var removed = Change.create(contents.left(), change.leftStart(), change.leftEnd(), change, ChangeKind2.REMOVED, group);
				final var added = Change.create(contents.right(), change.rightStart(), change.rightEnd(), change, ChangeKind2.ADDED, group);
				if (contents.matchIndex().find(change.leftStart(), change.rightStart()) == null) {
					removeds.add(removed);
					addeds.add(added);
				}
				else
					pendings.add(new PendingPair(removed, added));
			}
		}

		final var mixedRemovals = new ArrayList<Change>(removeds);
		final var mixedAdditions = new ArrayList<Change>(addeds);
		for (final var pending : pendings) {
			mixedRemovals.add(pending.left());
			mixedAdditions.add(pending.right());
		}
		Change.align(mixedRemovals, mixedAdditions, options);

		return new DiffResult(
				List.of(),
				List.of(),
				ChangeList.ofRemoved(removeds),
				ChangeList.ofAdded(addeds),
				pendings
		);
	}

	/**
	 * Converts the matched pairs of {@code draft} into {@link ChangeSides}, using each change in at
	 * most one pair.
	 *
	 * @param contents
	 *            the contents snapshot the pairs belong to
	 * @param draft
	 *            the result whose {@link DiffResult#pairs()} carry the matched sites
	 * @param monitor
	 *            the cancellation monitor
	 */
	@NotNull
	static List<ChangeSides> buildMoves(
			@NotNull FileContents2 contents,
			@NotNull DiffResult draft,
			@NotNull Monitor2 monitor) throws CancelledException {
		if (draft.pairs().isEmpty())
			return EMPTY_LIST;

		final var usedChanges = Collections.newSetFromMap(new IdentityHashMap<Change, Boolean>());
		final var resultList = new ArrayList<ChangeSides>();
		for (final var pair : draft.pairs()) {
			monitor.checkCancelled(0);
			if (!usedChanges.contains(pair.left()) && !usedChanges.contains(pair.right())) {
				usedChanges.add(pair.left());
				usedChanges.add(pair.right());
				final var diff = diffPair(pair, contents.alignment(), monitor);
				resultList.add(toRecord(pair, diff));
			}
		}

		return List.copyOf(resultList);
	}

	/**
	 * Hands {@code proposal} to the detection running for {@code session}. Default is no-op.
	 *
	 * @param session
	 *            the session the proposal is for
	 * @param proposal
	 *            the new proposal
	 * @param monitor
	 *            the cancellation monitor
	 */
	public void onPairsChanged(
			@NotNull Object session,
			@NotNull List<MoveMatchSource> proposal,
			@NotNull Monitor2 monitor) {
	}

	public void runAsync(@NotNull Object session) {
	}

	public void reset() {
	}

	/**
	 * Creates a {@link ChangeSides} record from a {@link ChangePair}.
	 *
	 * @param pair
	 *            the ChangePair to convert
	 * @param diff
	 *            the detailed diff of the pair, or {@code null}
	 * @return the new ChangeSides record
	 */
	@NotNull
	private static ChangeSides toRecord(
			@NotNull ChangePair pair,
			@Nullable DiffResult2 diff) {
		return new ChangeSides(
				toRange(pair.left(), Side2.LEFT),
				toRange(pair.right(), Side2.RIGHT),
				pair.score(),
				diff
		);
	}

	/**
	 * Converts a {@link Change} to a {@link SourceRange}.
	 *
	 * @param change
	 *            the Change to convert
	 * @param side
	 *            the side to extract coordinates from (LEFT or RIGHT)
	 * @return the new SourceRange
	 */
	@NotNull
	private static SourceRange toRange(@NotNull Change change, @NotNull Side2 side) {
		return new SourceRange(
				change.group.source(),
				change.range.start(side),
				change.range.end(side) + 1
		);
	}

	private static boolean isRemovalOnly(@NotNull ChangeRange change) {
		return change.leftStart() <= change.leftEnd() && change.rightStart() > change.rightEnd();
	}

	private static boolean isAdditionOnly(@NotNull ChangeRange change) {
		return change.leftStart() > change.leftEnd() && change.rightStart() <= change.rightEnd();
	}

	private static boolean isModification(@NotNull ChangeRange change) {
		return change.leftStart() <= change.leftEnd() && change.rightStart() <= change.rightEnd();
	}

	@Nullable
	private static DiffResult2 diffPair(
			@NotNull ChangePair pair,
			@NotNull AlignmentStrategy alignment,
			@NotNull Monitor2 monitor) throws CancelledException {
		try {
			return alignment.compare(
					pair.left().contents(),
					pair.right().contents(),
					monitor
			);
		} catch (final CancelledException e) {
			monitor.checkCancelled(0);
			// the pair is kept without a detailed diff
		}

		return null;
	}
}
