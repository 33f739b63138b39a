/*
 * Graph element that paints a caller-supplied Brush and keeps a key and an action for the drawer
 * built when it is hit. paint sets its bounds at x, paints the brush, and records and returns a
 * right edge of x plus the brush width plus 4.
 */
package norterex;

import java.util.function.Consumer;

import org.eclipse.swt.graphics.GC;
import org.jetbrains.annotations.NotNull;

class CustomItem extends GraphElement {
    @NotNull
    private final Brush content;
    @NotNull
    private final Object key;
    @NotNull
    final Consumer action;

    public CustomItem(@NotNull Brush content, @NotNull Object key, @NotNull Consumer action, @NotNull CommitLabelPainter context) {
        super(context, Integer.MAX_VALUE);
        this.content = content;
        this.key = key;
        this.action = action;
    }

    @Override
    public int paint(int x, int y, int lineHeight, boolean measure, CellStyle style, GC gc) {
        setBounds(x, lineHeight);
        content.paint(x, y, lineHeight, gc);
        int maxX = x + content.getWidth();
        maxX += 4;
        setY(maxX);
        return maxX;
    }

    @NotNull
    public Object getKey() {
        return key;
    }
}
