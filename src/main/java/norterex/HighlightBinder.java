package norterex;

import org.eclipse.swt.graphics.Drawable;
import org.eclipse.swt.graphics.Font;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A text pane of the diff and merge editors as its gutters see it: its widget, visible lines, caret and styler. */
public interface HighlightBinder extends DiffLineSource {
    @NotNull
    SpacedStyledText getStyledText();

    @NotNull
    Drawable getCanvas();

    Font getFont();

    boolean isReady();

    int getLineCount();

    int getFirstVisibleLine();

    int getLastVisibleLine();

    int getCaretLine();

    void addCaretListener(@NotNull CaretListener listener);

    int getLineY(int line);

    int getLineHeightAt(int line, boolean includeSpacing);

    int getLineOffset(int line);

    @Nullable
    LineStyler getStyler();

    boolean isPaintSuppressed();

    int getHighlightMode();

    @Nullable
    ColorArrayProvider getColorProvider();
}
