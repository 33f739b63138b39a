package norterex;

import org.jetbrains.annotations.Nullable;

/**
 * One text view of a scroll-synchronised group, in pixels, as VirtualBlockManager moves it: the block keys of type T
 * (a range of the pane's model) are looked up by line, and each key's lines on this view are given by getStartOf and
 * getEndOf. The BlockEditor members are these under VirtualBlockManager's names.
 */
interface ScrollViewport<T> extends BlockEditor {
    int getClientHeight();

    int getLineHeight();

    boolean isVisible();

    int getTopPixel();

    /** Scrolls the view to the top pixel. */
    void onScrolled(int pixelOffset);

    int getMaxScroll();

    /** The pixel of the line's last row, counted from the top of the text. */
    int getLineBottom(int lineIndex);

    /** The line at the pixel of the visible area, or -1 below the last line. */
    int toLineIndex(int y);

    boolean hasSpans();

    /** The block key of the line. */
    @Nullable
    T getSpanAt(int index);

    int getStartOf(T span);

    int getEndOf(T span);

    @Override
    default int getHeight() {
        return getClientHeight();
    }

    /** The slider's step: one line. */
    @Override
    default int getTopLine() {
        return getLineHeight();
    }

    @Override
    default boolean hasFocus() {
        return false;
    }

    @Override
    default int getScrollOffset() {
        return getTopPixel();
    }

    @Override
    default void setScrollOffset(int offset) {
        onScrolled(offset);
    }

    @Override
    default int getVisualLineOf(int realLine) {
        return getLineBottom(realLine);
    }

    @Override
    default int getLineAtOffset(int offset) {
        return toLineIndex(offset);
    }

    @Override
    @SuppressWarnings("unchecked")
    default int getStartLine(Object blockKey) {
        return getStartOf((T) blockKey);
    }

    @Override
    @SuppressWarnings("unchecked")
    default int getEndLine(Object blockKey) {
        return getEndOf((T) blockKey);
    }

    /** Ready once shown and given the blocks its lines belong to. */
    @Override
    default boolean isReady() {
        return isVisible() && hasSpans();
    }

    @Override
    default Object getLineKey(int lineIndex) {
        return getSpanAt(lineIndex);
    }
}
