/*
 * Adapts one side's text pane to the ScrollViewport interface so shared scrolling code can query
 * sizes, line positions and segments. Pixel values are turned into absolute content coordinates by
 * adding the widget's top pixel. Segment lookups go through the controller's current segment
 * layout, which may be null. onScrolled runs the scroll callback only when the pane reports the
 * index as marked.
 */
package norterex;

import java.util.function.IntSupplier;

import org.eclipse.swt.custom.StyledText;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class EditorViewport implements ScrollViewport<Segment> {
    private final Side2 options;
    private final AbstractTextPane lineSource;
    private final StyledText textWidget;
    private final IntSupplier heightSource;
    private final Runnable onScroll;

    final DiffViewController owner;

    EditorViewport(final DiffViewController owner, final Side2 side,
                   final AbstractTextPane area, final IntSupplier size,
                   final Runnable scroll) {
        this.owner = owner;
        this.options = side;
        this.lineSource = area;
        this.textWidget = area.getTextWidget();
        this.heightSource = size;
        this.onScroll = scroll;
    }

    @Override
    public int getClientHeight() {
        return this.textWidget.getClientArea().height;
    }

    @Override
    public int getPadding() {
        return this.heightSource.getAsInt();
    }

    @Override
    public int getLineHeight() {
        return this.textWidget.getLineHeight();
    }

    @Override
    public boolean isVisible() {
        return this.textWidget.isVisible();
    }

    @Override
    public int getTopPixel() {
        return this.textWidget.getTopPixel();
    }

    @Override
    public void onScrolled(int index) {
        if (this.lineSource.isLineMarked(index)) {
            this.onScroll.run();
        }
    }

    @Override
    public int getMaxScroll() {
        return Math.max(0, this.textWidget.getLinePixel(this.textWidget.getLineCount())
                + this.getTopPixel() - this.textWidget.getClientArea().height);
    }

    @Override
    public int getLineBottom(int index) {
        return this.textWidget.getLinePixel(index + 1) + this.textWidget.getTopPixel() - 1;
    }

    @Override
    public int toLineIndex(int y) {
        // An index at or past the line count is reported as -1.
        int index = this.textWidget.getLineIndex(y);
        return index < this.textWidget.getLineCount() ? index : -1;
    }

    public int getStartOf(@NotNull Segment item) {
        return item.getStart(this.options);
    }

    public int getEndOf(@NotNull Segment item) {
        return item.getEnd(this.options);
    }

    @Override
    public boolean hasSpans() {
        // Spans exist only while the controller has a segment layout.
        return this.owner.segmentLayout != null;
    }

    @Override
    public @Nullable Segment getSpanAt(int offset) {
        // The layout is read once into a local, so a single value is both tested for null and
        // used.
        LineSegments i = this.owner.segmentLayout;
        return i != null ? i.getSegmentAt(this.options, offset) : null;
    }
}
