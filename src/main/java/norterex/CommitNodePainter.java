package norterex;

import org.eclipse.swt.graphics.GC;
import org.jetbrains.annotations.NotNull;

/**
 * The laid-out node of a commit's row: paints the commit's dot in its lane, then the row's labels.
 */
final class CommitNodePainter extends CommitLabelPainter {

    CommitNodePainter(@NotNull CommitEntry commit) {
        super(commit, new ElementList());
        setContext(commit);
    }

    /**
     * Paints the dot; lanes are {@code laneWidth} wide and the cell starts at the style's width and height.
     */
    @Override
    protected void paintRow(int laneWidth, @NotNull SizedCellStyle style, GC gc) {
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
