/*
 * Adapts one side's StyledText to the ScrollViewport contract, answering pixel and line questions
 * from the widget and passing scroll requests to the DiffTextView host. After a successful scroll
 * it reports itself to the consumer given at construction. Span and block lookups read the spans
 * and blockModel fields, which are set from outside, and pick left or right data by the side of
 * the host context.
 */
package norterex;

import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.custom.StyledText;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class StyledTextViewport
implements ScrollViewport {
    final StyledText textWidget;
    private final Consumer onScroll;
    @NotNull
    final DiffTextView host;
    /**
     * Must be set before getSpanAt is used; hasSpans checks it for null and for an empty entry
     * list.
     */
    DiffBlockSet spans;
    /**
     * Must be set before getBlocksAt is used.
     */
    ChangeRef blockModel;

    public StyledTextViewport(DiffTextView view, Consumer consumer) {
        this.textWidget = view.getStyledText();
        this.host = view;
        this.onScroll = consumer;
    }

    @Override
    public int getClientHeight() {
        return this.textWidget.getClientArea().height;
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
    public void onScrolled(int pixelOffset) {
        // The consumer is notified only when the host reports that it scrolled.
        if (!this.host.scrollTo(pixelOffset)) {
            return;
        }
        this.onScroll.accept(this);
    }

    @Override
    public int getMaxScroll() {
        // getLinePixel is relative to the top, so adding the top pixel gives the content height;
        // for example, 1000 pixels of content in a 300-pixel area allow 700, and short content
        // yields 0.
        int totalHeight = this.textWidget.getLinePixel(this.textWidget.getLineCount()) + this.getTopPixel();
        return Math.max(0, totalHeight - this.textWidget.getClientArea().height);
    }

    @Override
    public int getLineBottom(int lineIndex) {
        // Bottom pixel of a line in content coordinates, one pixel above the top of the next line.
        return this.textWidget.getLinePixel(lineIndex + 1) + this.textWidget.getTopPixel() - 1;
    }

    @Override
    public int toLineIndex(int y) {
        int lastLine = this.textWidget.getLineCount();
        int result = this.textWidget.getLineIndex(y);
        // An index at or past the line count is reported as -1.
        return result >= lastLine ? -1 : result;
    }

    public int getStartPixel(DiffRange range) {
        return range.getStart(this.host.getContext());
    }

    public int getEndPixel(DiffRange range) {
        return range.getEnd(this.host.getContext());
    }

    @Override
    public boolean hasSpans() {
        return this.spans != null && this.spans.entries.size() > 0;
    }

    @Override
    @Nullable
    public DiffRange getSpanAt(int index) {
        return this.host.getContext().isLeft() ? this.spans.leftSpans[index] : this.spans.rightSpans[index];
    }

    @Nullable
    public List getBlocksAt(int index) {
        return this.getModel().getEquivalentLines(index);
    }

    private DiffSpanModel getModel() {
        return this.blockModel.getSideView(this.host.getContext());
    }

    @Override
    public int getEndOf(Object span) {
        return this.getEndPixel((DiffRange)span);
    }

    @Override
    public int getStartOf(Object span) {
        return this.getStartPixel((DiffRange)span);
    }
}
