package norterex;

import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Runs the move detection passes for one file pair, first for the primary sources and then for
 * related ones.
 */
final class DiffSession {
	@NotNull
	private final FileContents2 source;
	@NotNull
	private final MoveResolver mover;

	@Nullable
	private DiffResult current;
	/**
	 * Result of the last {@link #diffPrimary} run; {@link #refineRelated} reuses equal entries
	 * from it.
	 */
	@NotNull
	private List<ChangeSides> finalPairs = List.of();

	DiffSession(@NotNull FileContents2 source) {
		this.source = source;
		mover = new MoveResolver();
	}

	/**
	 * Computes the moves for the primary sources, passing the intermediate and the final result to
	 * {@code onStep}.
	 */
	@NotNull List<ChangeSides> diffPrimary(@NotNull Monitor2 monitor, @NotNull Consumer onStep)
			throws CancelledException {
		final var mode = PairMode.PRIMARY_PRIMARY;
		final var context = MoveDetector.createContext(mode);

		this.current = mover.diff(this.source, MatchGroup.EMPTY, monitor);
		this.current = new UniqueMatchFinder(mode, context).match(this.current, monitor);

		// publish the first results before the remaining passes run
		onStep.accept(MoveDetector.buildMoves(this.source, this.current, monitor));

		this.current = new MoveMatcher(mode, context).match(this.current, monitor);
		this.current = new MoveDetector2(mode, context).match(this.current, monitor);

		this.finalPairs = MoveDetector.buildMoves(this.source, this.current, monitor);
		onStep.accept(this.finalPairs);

		return this.finalPairs;
	}

	/**
	 * Adds the changes of {@code relatedRights} and reruns the passes. Entries equal to one of
	 * {@link #finalPairs} are taken from there.
	 */
	@NotNull List<ChangeSides> refineRelated(@NotNull List relatedRights, @NotNull Monitor2 monitor)
			throws CancelledException {
		if (relatedRights.isEmpty())
			return this.finalPairs;

		final var mode = PairMode.RELATED_PRIMARY;
		final var context = MoveDetector.createContext(mode);

		this.current = this.mover
				.applyRelated(Objects.requireNonNull(this.current), List.copyOf(relatedRights), monitor);
		this.current = new UniqueMatchFinder(mode, context).match(this.current, monitor);
		this.current = new MoveMatcher(mode, context).match(this.current, monitor);
		this.current = new MoveDetector2(mode, context).match(this.current, monitor);
		return MoveDetector.buildMoves(this.source, this.current, monitor).stream()
				.map(next -> this.finalPairs.stream()
						.filter(pair -> pair.left().equals(next.left()) && pair.right().equals(next.right()))
						.findFirst()
						.orElse(next))
				.toList();
	}
}
