package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Draws the graph's ref labels: the graph's label layout (RefLabelPainter) hands each label row to it. {@link #of} gives
 * the plain labels; how far a branch is ahead of and behind its upstream shows as the labels show it.
 */
@FunctionalInterface
public interface RefDrawerFactory {
    @NotNull
    GraphElement createDrawer(@NotNull RefRow item, @NotNull CommitLabelPainter shape, @Nullable SizedCellStyle bounds, int index);

    static RefDrawerFactory of(boolean aheadBehindAsText) {
        return SimpleLayout::createLabel;
    }
}
