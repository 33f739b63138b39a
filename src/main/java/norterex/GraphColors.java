/*
 * Contract for the colors and node styles used to paint a commit graph, covering edge rows, node
 * fill, text, arrows and the special markers. The boolean parameters say whether a row is current
 * or the view has focus. Methods marked @Nullable may return null, where the others must return a
 * color or style.
 */
package norterex;

import java.util.List;

import org.eclipse.swt.graphics.Color;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface GraphColors {

    public void paintRows(GraphEdge graphEdge, List rows, boolean isCurrent, boolean hasFocus, EdgeStyle gc);

    @NotNull Color getColor(@NotNull CommitLabelPainter painter, @NotNull ChangeInfo changeInfo, boolean hasFocus);

    @NotNull Color getDefaultColor();

    @NotNull Color getTextColor(@NotNull CommitLabelPainter painter, boolean hasFocus);

    @NotNull CommitList getStyle(@NotNull CommitLabelPainter painter, boolean isCurrent, boolean hasFocus);

    @NotNull NodeShape getShape(@NotNull CommitLabelPainter painter);

    @NotNull Color getArrowColor(boolean isCurrent);

    @NotNull Color getTruncatedBackground();

    @Nullable Color getHighlightColor(@NotNull CommitLabelPainter painter, boolean hasFocus);

    @NotNull Color getAheadBehindColor();

    @NotNull Color getSignedColor();

    @NotNull Color getNotesColor();

    @Nullable Color getSelectedBackground();

    @Nullable Color getHoverBackground();

    @Nullable Color getCurrentBackground();

    @Nullable Color getBorderColor(@NotNull ChangeInfo changeInfo, @Nullable ChangeInfo other, boolean isCurrent);
}
