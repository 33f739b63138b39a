package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Chooses among the positions a changed block can be shifted to. */
public interface BlockComparator {
    /** Prefers no position. */
    BlockComparator DEFAULT = (block1, block2, previousBlock1, previousBlock2) -> false;
    /** Prefers the later position. */
    BlockComparator FALLBACK = (block1, block2, previousBlock1, previousBlock2) -> block2.leftStart() > block1.leftStart();

    /** Whether {@code block2} is a better position than {@code block1}. */
    boolean isBetter(@NotNull DiffChunk block1, @NotNull DiffChunk block2, @Nullable DiffChunk previousBlock1, @Nullable DiffChunk previousBlock2);

    /** Asks {@code second} where {@code first} has no preference either way. */
    @NotNull
    static BlockComparator chain(@NotNull BlockComparator first, @NotNull BlockComparator second) {
        return (block1, block2, previousBlock1, previousBlock2) ->
                first.isBetter(block1, block2, previousBlock1, previousBlock2)
                        || !first.isBetter(block2, block1, previousBlock2, previousBlock1)
                        && second.isBetter(block1, block2, previousBlock1, previousBlock2);
    }
}
