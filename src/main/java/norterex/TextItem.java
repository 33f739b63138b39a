/*
 * A graph row element drawn as a text label on a background colour; paint records where the label
 * lies and returns the x where the next element starts, while key identifies the item and action
 * holds the consumer run for it.
 */
package norterex;

import java.util.function.Consumer;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A text label that a row decoration adds to a graph row (see {@link LabelFactory}); clicking it
 * runs the action.
 */
final class TextItem extends GraphElement {
    @NotNull
    private final String text;
    @NotNull
    private final Color background;
    @NotNull
    private final Object key;
    @NotNull
    final Consumer action;

    TextItem(@NotNull String text, @NotNull Color background, @NotNull Object key, @NotNull Consumer action, @NotNull CommitLabelPainter owner) {
        super(owner, Integer.MAX_VALUE);
        this.text = text;
        this.background = background;
        this.key = key;
        this.action = action;
    }

    @Override
    public int paint(int x, int y, int lineHeight, boolean measure, @Nullable CellStyle style, GC gc) {
        // The bounds are taken from x before drawing, and y is then set to the returned value.
        setBounds(x, lineHeight);
        // With a style the label is drawn as a tag label, passing the background for both its
        // colours; without one nothing is drawn and only the text width is added to x.
        int newY = style != null
                ? AbstractRefLabel.drawTagLabel(x, y, lineHeight, gc, text, background, background, getTextColor(style), getMaxWidth(), style.priority)
                : x + textWidth(text, gc);
        setY(newY);
        return newY;
    }

    @NotNull
    Object getKey() {
        return key;
    }
}
