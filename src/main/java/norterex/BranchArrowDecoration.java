package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.jetbrains.annotations.NotNull;

/**
 * The icon of a pull request in the branch list: an arrow pointing left for an incoming and right for an outgoing
 * pull request, filled when the pull request has a branch in the repository.
 */
final class BranchArrowDecoration implements Brush {
    private final Color color;
    private final int scale;
    private final int height;
    private final @NotNull PullDirection direction;
    private final boolean filled;

    BranchArrowDecoration(@NotNull Color color, int scale, int height, @NotNull PullDirection direction, boolean filled) {
        this.color = color;
        this.scale = scale;
        this.height = height;
        this.direction = direction;
        this.filled = filled;
    }

    /** The width, and the height, of the arrow at a display scale: that of the branch icons. */
    static int widthFor(int scale) {
        return BranchTagIcon.heightFor(scale);
    }

    /** The colour of the pull request's branch, else one of its own. */
    static @NotNull CommitList colorFor(@NotNull PullRequest pullRequest, @NotNull ConnectorColors colors) {
        RefItem branch = pullRequest.getBranch();
        BranchRef2 ref = branch != null ? branch.getRef() : BranchRef2.of("refs/pull/" + pullRequest.getNumber());
        return BranchColorAssigner.resolveColor(ref, colors);
    }

    @Override
    public void paint(int x, int y, int availableHeight, @NotNull GC gc) {
        Color foreground = gc.getForeground();
        Color background = gc.getBackground();
        int antialias = gc.getAntialias();
        int lineWidth = gc.getLineWidth();
        try {
            gc.setAntialias(SWT.ON);
            gc.setForeground(color);
            gc.setBackground(color);
            gc.setLineWidth(scale);
            int w = getWidth() - scale;
            int h = Math.min(height, availableHeight - 2) - scale;
            int top = y + (availableHeight - h) / 2;
            int midY = top + h / 2;
            int tip = direction == PullDirection.incoming ? x : x + w;
            int back = direction == PullDirection.incoming ? x + w : x;
            int[] arrow = {tip, midY, back, top, back, top + h};
            if (filled) {
                gc.fillPolygon(arrow);
            }
            gc.drawPolygon(arrow);
        } finally {
            gc.setLineWidth(lineWidth);
            gc.setAntialias(antialias);
            gc.setForeground(foreground);
            gc.setBackground(background);
        }
    }

    @Override
    public int getWidth() {
        return widthFor(scale);
    }

    @Override
    public int getHeight() {
        return height;
    }
}
