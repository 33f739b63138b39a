/*
 * Adds to a graph model the overall layout size, per-row edge lists and routes, and a factory for
 * a row's drawable element, given a painter, an optional style and a maximum width.
 */
package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A GraphModel that also supplies layout information.
 */
public interface GraphLayout extends GraphModel {

    int getWidth();

    int getHeight();

    @NotNull
    List getEdgesFor(@NotNull NodeGraphRow row);

    @Nullable
    EdgeRoute getRouteFor(@NotNull NodeGraphRow row);

    @NotNull
    GraphElement createDrawer(@NotNull RefRow row, @NotNull CommitLabelPainter painter, @Nullable SizedCellStyle style, int maxWidth);

}
