package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.jetbrains.annotations.NotNull;

/** Where a pane's lines are on the screen (display coordinates), for the gutter drawn beside it. */
public final class GutterBounds {
    @NotNull
    private final TextPane pane;

    GutterBounds(@NotNull TextPane pane) {
        this.pane = pane;
    }

    /** The top of the line in display coordinates; the line below the last one lies under the text. */
    int lineTop(int line) {
        final StyledText text = pane.getTextWidget();
        final int count = text.getLineCount();
        final int y = line < count ? text.getLinePixel(line) : text.getLinePixel(count - 1) + text.getLineHeight() * (line - count + 1);
        return text.toDisplay(0, y).y;
    }

    /** Calls the runnable whenever the pane scrolls or its text changes. */
    void onMove(@NotNull Runnable runnable) {
        final StyledText text = pane.getTextWidget();
        if (text.getVerticalBar() != null) {
            text.getVerticalBar().addListener(SWT.Selection, e -> runnable.run());
        }
        text.addListener(SWT.Modify, e -> runnable.run());
        text.addListener(SWT.Resize, e -> runnable.run());
        text.addListener(SWT.MouseVerticalWheel, e -> text.getDisplay().asyncExec(runnable));
        text.addListener(SWT.KeyUp, e -> runnable.run());
    }
}
