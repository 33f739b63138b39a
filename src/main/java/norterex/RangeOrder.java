package norterex;

import org.jetbrains.annotations.NotNull;

/** Orders two selected commits of the graph for a comparison. */
final class RangeOrder {
    private RangeOrder() {
    }

    /** The pair (target, source): the commit in the upper (newer) row is the target, the other the source. */
    @NotNull
    static <T> ChangeBatch<T, T> orderPair(@NotNull CommitEntry first, @NotNull T firstRef, @NotNull CommitEntry second, @NotNull T secondRef) {
        return first.getIdInt() <= second.getIdInt() ? new ChangeBatch<>(firstRef, secondRef) : new ChangeBatch<>(secondRef, firstRef);
    }
}
