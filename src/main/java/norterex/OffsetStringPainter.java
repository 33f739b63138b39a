/*
 * Draws whitespace symbols for a StyledText character range with a GC. The superclass is set up
 * with the range and the space and tab symbols, and it calls drawAtOffset with each fragment,
 * which is drawn at the pixel location of its widget offset.
 */
package norterex;

import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.jetbrains.annotations.NotNull;

final class OffsetStringPainter extends WhitespaceSymbolPainter {
    private final GC gc;
    private final StyledText text;

    public OffsetStringPainter(
        GC gc,
        StyledText text,
        final int totalStart,
        final int totalEnd
    ) {
        super(totalStart,
            totalEnd,
            StyledTextPainter.spaceSymbol,
            StyledTextPainter.tabSymbol);
        this.gc = gc;
        this.text = text;
    }

    @Override
    protected void drawAtOffset(@NotNull final String fragment, final int offset) {
        final Point pos = this.text.getLocationAtOffset(offset);
        // The final true draws the string transparently, keeping the background already painted
        // behind the text.
        this.gc.drawString(fragment, pos.x, pos.y, true);
    }
}
