/*
 * Each refresh rebuilds the left gutter's bands from the merge pane's block mapping and marks the
 * merge pane's current pair. bands and current are static and take onLeft, so the same code can
 * serve a gutter on either side of the merge pane.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import norterex.merge.ChangeBlock;
import norterex.merge.ChangePair;

/** Hands the left gutter the bands of the change pairs between the left (ours) pane and the merge pane. */
final class LeftRefresher {
    @NotNull
    private final AbstractMergePanel panel;
    @NotNull
    private final Renderer renderer;

    LeftRefresher(@NotNull AbstractMergePanel panel, @NotNull Renderer renderer) {
        this.panel = panel;
        this.renderer = renderer;
    }

    void refresh() {
        // Skips silently while the gutter is missing or disposed or either pane is missing.
        if (panel.leftGutter == null || panel.leftGutter.isDisposed() || panel.leftPane == null || panel.mergePane == null) {
            return;
        }
        panel.leftGutter.setBackground(renderer.getBackground());
        panel.leftGutter.setBands(bands(panel.leftPane, panel.mergePane, true), current(panel.mergePane));
    }

    /** The bands of every pair of the merge pane whose side is in the side pane; onLeft: the side pane is the gutter's left neighbour. */
    @NotNull
    static List<Gutter.Band> bands(@NotNull TextPane sidePane, @NotNull TextPane mergePane, boolean onLeft) {
        final List<Gutter.Band> bands = new ArrayList<>();
        // Only ChangePair blocks give bands; other blocks of the mapping are passed over.
        for (ChangeBlock block : mergePane.getMapping().getBlocks()) {
            if (!(block instanceof ChangePair pair)) {
                continue;
            }
            final ChangeSide side = onLeft ? pair.getLeftSide() : pair.getRightSide();
            final Integer sideStart = sidePane.getMapping().getStart(side);
            final Integer sideEnd = sidePane.getMapping().getEnd(side);
            final Integer start = mergePane.getMapping().getStart(pair);
            final Integer end = mergePane.getMapping().getEnd(pair);
            // A pair is left out when either pane has no line range for it or its side is
            // unchanged.
            if (sideStart == null || sideEnd == null || start == null || end == null || side.getStatus() == BlockStatus.UNCHANGED) {
                continue;
            }
            // A side marked CONFLICT takes the pair's status; any other side keeps its own.
            final BlockStatus status = side.getStatus() == BlockStatus.CONFLICT ? pair.getStatus() : side.getStatus();
            // The gutter's left-hand range comes first, so the side pane's lines lead when it sits
            // on the left and the merge pane's lines lead otherwise.
            bands.add(onLeft ? new Gutter.Band(pair, status, sideStart, sideEnd, start, end)
                             : new Gutter.Band(pair, status, start, end, sideStart, sideEnd));
        }
        return bands;
    }

    /**
     * Null when the merge pane has no current block or it is not a ChangePair.
     */
    static ChangePair current(@NotNull TextPane mergePane) {
        return mergePane.getCurrentBlock() instanceof ChangePair pair ? pair : null;
    }
}
