package norterex;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Finds where a changed block is cut into parts: the heaviest increasing chain of line pairs
 * joined by matched tokens is cut wherever it leaves its diagonal.
 */
final class Aligner {
    private Aligner() {
    }

    /** The cuts, or {@code null} if the block stays whole or has more than {@code maxCuts} candidates. */
    @Nullable
    static BlockList findBlocks(@NotNull DiffSegmentMap map, int maxCuts, @NotNull Monitor2 monitor) throws CancelledException {
        List<ChunkSummary> chunks = map.chunks();
        if (chunks.isEmpty() || chunks.size() > maxCuts) {
            return null;
        }
        List<Anchor> anchors = new ArrayList<>();
        for (ChunkSummary chunk : chunks) {
            anchors.add(new Anchor(chunk.leftStart(), chunk.rightStart()));
        }
        AlignmentCostModel model = new AlignmentCostModel(map, anchors);
        int n = anchors.size();
        long[] best = new long[n];
        int[] previous = new int[n];
        int last = 0;
        for (int i = 0; i < n; i++) {
            monitor.checkCancelled(0);
            long weight = chunks.get(i).leftCost() + chunks.get(i).rightCost();
            best[i] = weight;
            previous[i] = -1;
            for (int j = 0; j < i; j++) {
                if (anchors.get(j).leftIndex() < anchors.get(i).leftIndex() && anchors.get(j).rightIndex() < anchors.get(i).rightIndex()
                        && best[j] + weight - model.moveCost(j, i) > best[i]) {
                    best[i] = best[j] + weight - model.moveCost(j, i);
                    previous[i] = j;
                }
            }
            if (best[i] > best[last]) {
                last = i;
            }
        }
        List<Anchor> cuts = new ArrayList<>();
        for (int i = last; i >= 0; i = previous[i]) {
            if (previous[i] < 0 || model.diagonalPenalty(previous[i], i) != 0) {
                cuts.addFirst(anchors.get(i));
            }
        }
        return cuts.size() > 1 || cuts.getFirst().leftIndex() > 0 || cuts.getFirst().rightIndex() > 0 ? new BlockList(cuts) : null;
    }
}
