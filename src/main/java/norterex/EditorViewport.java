package norterex;

import java.util.function.IntSupplier;

import org.eclipse.swt.custom.StyledText;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class EditorViewport implements ScrollViewport<ViewItem> {
    private final Side2 options;
    private final AbstractTextPane lineSource;
    private final StyledText textWidget;
    private final IntSupplier heightSource;
    private final Runnable onScroll;

    final ComparisonView owner;

    EditorViewport(final ComparisonView owner, final Side2 side,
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
    public int getViewportHeight() {
        return this.textWidget.getClientArea().height;
    }

    @Override
    public int getContentHeight() {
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
    public void onLineSelected(int index) {
        if (this.lineSource.isLineMarked(index)) {
            this.onScroll.run();
        }
    }

    @Override
    public int getMaxScrollPixel() {
        return Math.max(0, this.textWidget.getLinePixel(this.textWidget.getLineCount())
                + this.getTopPixel() - this.textWidget.getClientArea().height);
    }

    @Override
    public int getLineBottomPixel(int index) {
        return this.textWidget.getLinePixel(index + 1) + this.textWidget.getTopPixel() - 1;
    }

    @Override
    public int findLineIndex(int y) {
        int index = this.textWidget.getLineIndex(y);
        return index < this.textWidget.getLineCount() ? index : -1;
    }

    public int getItemStart(@NotNull ViewItem item) {
        return item.getStart(this.options);
    }

    public int getItemEnd(@NotNull ViewItem item) {
        return item.getEnd(this.options);
    }

    @Override
    public boolean hasPopup() {
        return this.owner.itemProvider != null;
    }

    @Override
    public @Nullable ViewItem getItem(int offset) {
        ItemProvider i = this.owner.itemProvider;
        return i != null ? i.getItem(this.options, offset) : null;
    }
}
