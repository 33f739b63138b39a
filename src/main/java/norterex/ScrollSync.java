package norterex;

import java.util.List;

import org.eclipse.swt.graphics.GC;
import org.jetbrains.annotations.NotNull;

import norterex.merge.ChangeBlock;
import norterex.merge.LineMapping;

/**
 * The marks beside a pane's scroll bar: where in the whole text its change blocks lie, coloured by their state (in the
 * merge pane the pairs', in a side pane only the sides that changed the base).
 */
final class ScrollSync {
    private final boolean merge;
    @NotNull
    private final LineMapping mapping;
    @NotNull
    private final Renderer renderer;

    ScrollSync(boolean merge, @NotNull LineMapping mapping, @NotNull Renderer renderer) {
        this.merge = merge;
        this.mapping = mapping;
        this.renderer = renderer;
    }

    void paint(@NotNull GC gc, @NotNull List<ChangeBlock> blocks, int lineCount, int width, int height) {
        final int lines = Math.max(1, lineCount);
        for (ChangeBlock block : blocks) {
            final Integer start = mapping.getStart(block);
            final Integer end = mapping.getEnd(block);
            if (start == null || end == null || !merge && block.getStatus() == BlockStatus.UNCHANGED) {
                continue;
            }
            gc.setBackground(renderer.getBlockBorder(block.getStatus()));
            gc.fillRectangle(0, start * height / lines, width, Math.max(2, (end - start) * height / lines));
        }
    }
}
