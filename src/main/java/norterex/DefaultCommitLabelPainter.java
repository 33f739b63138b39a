package norterex;

import org.eclipse.swt.graphics.GC;
import org.jetbrains.annotations.NotNull;

/**
 * The painter of a row's node: the commit's dot in its lane, then the row's labels.
 */
public final class DefaultCommitLabelPainter extends CommitLabelPainter {

    public DefaultCommitLabelPainter(@NotNull Object value, @NotNull ElementList elements) {
        super(value, elements);
    }

    /**
     * Paints the dot of a node that a layout placed; lanes are {@code laneWidth} wide and the cell starts at the style's
     * width and height.
     */
    @Override
    protected void paintRow(int laneWidth, @NotNull SizedCellStyle style, GC gc) {
        if (!isGiven()) {
            return;
        }
        NodeShape shape = style.font.getShape(this);
        boolean big = shape == NodeShape.big || shape == NodeShape.bigBold;
        int size = big ? laneWidth * 2 / 3 : laneWidth / 2;
        int left = style.width + getRow() * laneWidth + (laneWidth - size) / 2;
        int top = style.height + (laneWidth - size) / 2;
        gc.setBackground(style.font.getStyle(this, style.highlighted, true).getColor());
        gc.fillOval(left, top, size, size);
        if (shape == NodeShape.bold || shape == NodeShape.bigBold) {
            gc.setForeground(style.font.getTextColor(this, true));
            gc.setLineWidth(2);
            gc.drawOval(left, top, size, size);
        }
    }
}
