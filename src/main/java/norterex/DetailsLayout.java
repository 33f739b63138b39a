/*
 * Places three controls of a CommitDetailsPanel. The picture sits at its natural size at the top
 * left, the header text wraps in the width to its right, and the body text wraps over the full
 * width below whichever of picture and header is taller. computeSize and layout use the same
 * margins and gap, so the height computed for a width matches what layout places at that width.
 */
package norterex;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;
import org.jetbrains.annotations.NotNull;

/**
 * Lays out the commit details view's content: the header's picture at the top left, the header text beside it, the
 * body text below both over the full width.
 */
final class DetailsLayout extends Layout {
    /**
     * The space in pixels around the content, between picture and header, and above the body.
     */
    private static final int MARGIN = 6;
    private static final int GAP = 8;

    @NotNull
    private final CommitDetailsPanel panel;
    @NotNull
    private final Control picture;

    DetailsLayout(@NotNull CommitDetailsPanel panel, @NotNull Control picture) {
        this.panel = panel;
        this.picture = picture;
    }

    @Override
    protected Point computeSize(Composite composite, int wHint, int hHint, boolean flushCache) {
        final Point pictureSize = picture.computeSize(-1, -1);
        // -1 is SWT.DEFAULT. With no width hint, the preferred width is the picture and the gap
        // beside the wider of the two unwrapped texts, plus both margins.
        final int width = wHint != -1 ? wHint : pictureSize.x + GAP + Math.max(panel.headerText.computeSize(-1, -1).x,
                                                                                panel.bodyText.computeSize(-1, -1).x) + 2 * MARGIN;
        // Math.max(1, ...) keeps the wrapping widths positive when the composite is narrower than
        // the margins and picture.
        final int textWidth = Math.max(1, width - 2 * MARGIN);
        // The header row is as tall as the taller of the picture and the header wrapped beside it.
        // At width 400 with a 48 pixel picture, the header wraps in 400 - 12 - 48 - 8 = 332
        // pixels.
        final int headerHeight = Math.max(pictureSize.y, panel.headerText.computeSize(Math.max(1, textWidth - pictureSize.x - GAP), -1).y);
        final int height = MARGIN + headerHeight + GAP + panel.bodyText.computeSize(textWidth, -1).y + MARGIN;
        // A height hint is returned as given.
        return new Point(width, hHint != -1 ? hHint : height);
    }

    @Override
    protected void layout(Composite composite, boolean flushCache) {
        final int width = composite.getClientArea().width;
        final int textWidth = Math.max(1, width - 2 * MARGIN);
        final Point pictureSize = picture.computeSize(-1, -1);
        picture.setBounds(MARGIN, MARGIN, pictureSize.x, pictureSize.y);
        final int headerX = MARGIN + pictureSize.x + GAP;
        // This matches the header width in computeSize: for width 400 and a 48 pixel picture,
        // headerX is 6 + 48 + 8 = 62, and the header gets 400 - 6 - 62 = 332.
        final int headerWidth = Math.max(1, width - MARGIN - headerX);
        final int headerHeight = panel.headerText.computeSize(headerWidth, -1).y;
        panel.headerText.setBounds(headerX, MARGIN, headerWidth, headerHeight);
        final int bodyY = MARGIN + Math.max(pictureSize.y, headerHeight) + GAP;
        panel.bodyText.setBounds(MARGIN, bodyY, textWidth, panel.bodyText.computeSize(textWidth, -1).y);
    }
}
