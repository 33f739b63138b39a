package norterex;

import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.NotNull;

/** Read-only text views of a window, in the theme's monospaced font. */
final class TextViews {
    private static final String WIDTH_KEY = "textView.width";
    private static final String HEIGHT_KEY = "textView.height";

    private TextViews() {
    }

    /**
     * A read-only text of the editor style, filled by {@code fill}. It asks for the size it last had (remembered in the
     * store when it closes), not for the size of its whole text, so a long text doesn't make its window larger than the screen.
     */
    @NotNull
    static StyledText createStyledText(int style, @NotNull ConfigStore store, @NotNull Composite parent, @NotNull Consumer<StyledText> fill) {
        final StyledText text = new StyledText(parent, style | SWT.READ_ONLY) {
            @Override
            public Point computeSize(int wHint, int hHint, boolean changed) {
                return new Point(wHint != SWT.DEFAULT ? wHint : store.getInt(WIDTH_KEY, 700), hHint != SWT.DEFAULT ? hHint : store.getInt(HEIGHT_KEY, 400));
            }
        };
        WidgetSetup.configure(text, true);
        text.addListener(SWT.Dispose, e -> {
            final Point size = text.getSize();
            if (size.x > 0 && size.y > 0) {
                store.setInt(WIDTH_KEY, size.x);
                store.setInt(HEIGHT_KEY, size.y);
            }
        });
        fill.accept(text);
        return text;
    }
}
