/*
 * Works on two token arrays, the left and the right side, with blocks whose start and end indices
 * are compared as inclusive. normalize sorts and merges overlapping or touching blocks, prepare
 * drops empty blocks and joins exactly adjacent ones, and refine slides each one-sided block along
 * runs of equal tokens, letting the comparator pick among the positions. refine and shift read the
 * arrays and the monitor; the two static methods need neither.
 */
package norterex;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Puts changed blocks in order and shifts insertions and removals to the position the comparator
 * likes best among those with the same result.
 */
final class BlockNormalizer {
    private final int[] left;
    private final int[] right;
    private final BlockComparator comparator;
    private final Monitor2 monitor;

    BlockNormalizer(@NotNull int[][] sequence, @NotNull BlockComparator comparator, @NotNull Monitor2 monitor) {
        this.left = sequence[0];
        this.right = sequence[1];
        this.comparator = comparator;
        this.monitor = monitor;
    }

    /** Sorts the blocks and merges those that overlap or touch on both sides. */
    @NotNull
    static List<DiffChunk> normalize(@NotNull List blocks) {
        List<DiffChunk> sorted = new ArrayList<>((List<DiffChunk>) blocks);
        sorted.sort(Comparator.comparingInt(DiffChunk::leftStart).thenComparingInt(DiffChunk::rightStart));
        List<DiffChunk> result = new ArrayList<>();
        for (DiffChunk block : sorted) {
            DiffChunk last = result.isEmpty() ? null : result.getLast();
            // A block merges when it starts no later than one past the last block's end on both
            // sides: left 2..4 then 5..6 gives 2..6; the merged block keeps the earlier block's
            // kind.
            if (last != null && block.leftStart() <= last.leftEnd() + 1 && block.rightStart() <= last.rightEnd() + 1) {
                result.removeLast();
                result.add(new DiffChunk(last.kind(), last.leftStart(), Math.max(last.leftEnd(), block.leftEnd()),
                        last.rightStart(), Math.max(last.rightEnd(), block.rightEnd())));
            } else {
                result.add(block);
            }
        }
        return result;
    }

    /** Drops blocks that change nothing and joins blocks that follow each other directly on both sides. */
    @NotNull
    static List<DiffChunk> prepare(@NotNull List blocks) {
        List<DiffChunk> result = new ArrayList<>();
        for (DiffChunk block : (List<DiffChunk>) blocks) {
            // A block with no tokens on either side changes nothing and is dropped.
            if (block.leftCount() <= 0 && block.rightCount() <= 0) {
                continue;
            }
            DiffChunk last = result.isEmpty() ? null : result.getLast();
            // Only exact adjacency on both sides joins: left 3..4 then 5..7 becomes 3..7.
            if (last != null && last.leftEnd() + 1 == block.leftStart() && last.rightEnd() + 1 == block.rightStart()) {
                result.removeLast();
                result.add(new DiffChunk(last.kind(), last.leftStart(), block.leftEnd(), last.rightStart(), block.rightEnd()));
            } else {
                result.add(block);
            }
        }
        return result;
    }

    /** Shifts each pure insertion or removal to its best position. */
    @NotNull
    List<DiffChunk> refine(@NotNull List blocks) throws CancelledException {
        List<DiffChunk> result = new ArrayList<>((List<DiffChunk>) blocks);
        for (int i = 0; i < result.size(); i++) {
            DiffChunk block = result.get(i);
            // Blocks with tokens on both sides, or on neither, are left where they are; only pure
            // insertions and removals can slide.
            if (block.leftCount() > 0 == block.rightCount() > 0) {
                continue;
            }
            DiffChunk previous = i > 0 ? result.get(i - 1) : null;
            DiffChunk next = i + 1 < result.size() ? result.get(i + 1) : null;
            DiffChunk best = block;
            // Both scans start from the original position, first upwards and then downwards, and
            // best carries over from the first scan into the second.
            for (DiffChunk moved = shift(block, -1, previous, next); moved != null; moved = shift(moved, -1, previous, next)) {
                monitor.checkCancelled(0);
                if (comparator.isBetter(best, moved, previous, previous)) {
                    best = moved;
                }
            }
            for (DiffChunk moved = shift(block, 1, previous, next); moved != null; moved = shift(moved, 1, previous, next)) {
                monitor.checkCancelled(0);
                if (comparator.isBetter(best, moved, previous, previous)) {
                    best = moved;
                }
            }
            result.set(i, best);
        }
        return result;
    }

    // the block moved by one token, if its tokens rotate into the same text and it stays clear of its neighbours
    @Nullable
    private DiffChunk shift(DiffChunk block, int delta, @Nullable DiffChunk previous, @Nullable DiffChunk next) {
        // A removal's tokens lie on the left, an insertion's on the right; otherStart is its
        // insertion point on the other side.
        boolean removal = block.leftCount() > 0;
        int[] tokens = removal ? left : right;
        int start = removal ? block.leftStart() : block.rightStart();
        int end = removal ? block.leftEnd() : block.rightEnd();
        int otherStart = removal ? block.rightStart() : block.leftStart();
        if (delta < 0) {
            int limit = previous == null ? 0 : (removal ? previous.leftEnd() : previous.rightEnd()) + 1;
            int otherLimit = previous == null ? 0 : (removal ? previous.rightEnd() : previous.leftEnd()) + 1;
            // Moving up is allowed when the token before the block equals its last token: with
            // tokens a b a, removing 1..2 leaves the same text as removing 0..1. The limits keep
            // both sides clear of the previous block.
            if (start - 1 < limit || otherStart - 1 < otherLimit || tokens[start - 1] != tokens[end]) {
                return null;
            }
        } else {
            int limit = next == null ? tokens.length : removal ? next.leftStart() : next.rightStart();
            int otherLimit = next == null ? (removal ? right : left).length : removal ? next.rightStart() : next.leftStart();
            // Moving down mirrors this: the token after the block must equal its first, and
            // neither side may reach the next block or the array's end.
            if (end + 1 >= limit || otherStart + 1 > otherLimit || tokens[end + 1] != tokens[start]) {
                return null;
            }
        }
        // Both sides move by delta, so the insertion point on the other side travels with the
        // block.
        return new DiffChunk(block.kind(), block.leftStart() + delta, block.leftEnd() + delta, block.rightStart() + delta, block.rightEnd() + delta);
    }
}
