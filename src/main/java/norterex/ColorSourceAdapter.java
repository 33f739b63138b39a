/*
 * Implements ColorSource by forwarding each call to a LineStyler, passing the HighlightBinder
 * along wherever the styler's method takes it. Names differ across the two sides: for example,
 * getLineBackground reads the styler's getLineForeground and isWordWrap reads isHighlightEnabled.
 * The mapping here therefore defines what each painter call receives.
 */
package norterex;

import java.util.List;

import org.eclipse.swt.graphics.Color;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class ColorSourceAdapter implements ColorSource {
    final LineStyler owner;
    final HighlightBinder editor;

    ColorSourceAdapter(LineStyler lineStyler, HighlightBinder editor) {
        this.owner = lineStyler;
        this.editor = editor;
    }

    @Override
    public Color getBackgroundColor(boolean editable) {
        return this.owner.getGutterColor(editable);
    }

    @Override
    @Nullable
    public Color getLineBackground(int line) {
        return this.owner.getLineForeground(line, this.editor);
    }

    @Override
    @Nullable
    public Color getForegroundColor(int line, boolean isCurrent) {
        return this.owner.getLeftMarkColor(line, this.editor, isCurrent);
    }

    @Override
    @Nullable
    public Color getLineDecorationColor(int line, boolean isCurrent) {
        return this.owner.getBottomMarkColor(line, this.editor, isCurrent);
    }

    @Override
    public List getMarkers(int line) {
        return this.owner.getLineAnnotations(line, this.editor);
    }

    @Override
    public boolean isWordWrap() {
        return this.owner.isHighlightEnabled();
    }

    @Override
    @Nullable
    public String getSymbolText(SpacedStyledText textComponent, int line, boolean wordWrap) {
        return this.owner.getTooltipText(textComponent, line, wordWrap);
    }

    /**
     * Both default colors are required, so a null from the styler becomes an IllegalStateException
     * here instead of reaching the painter's setForeground calls.
     */
    @Override
    @NotNull
    public Color getDefaultBackground() {
        Color color = this.owner.getLineHighlightColor();
        if (color == null) {
            throwNullError(0);
        }

        return color;
    }

    @Override
    @NotNull
    public Color getDefaultForeground() {
        Color color = this.owner.getMarkerColor();
        if (color == null) {
            throwNullError(1);
        }

        return color;
    }

    /**
     * The index is ignored; every call throws with the same message.
     */
    private static void throwNullError(int index) {
        String message = String.format("@NotNull method must not return null");
        throw new IllegalStateException(message);
    }
}
