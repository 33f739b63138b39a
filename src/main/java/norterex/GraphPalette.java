/*
 * Shared constant colors for graph drawing, created once when the class loads. Orange, green, blue
 * and pale green are built from RGB values, and the rest come from ColorUtil.
 */
package norterex;

import org.eclipse.swt.graphics.Color;

public abstract class GraphPalette {

    public static final Color ORANGE = new Color(224, 150, 0);
    public static final Color GREEN = new Color(0, 191, 31);
    public static final Color BLUE = new Color(128, 128, 255);
    public static final Color DARK = ColorUtil.DARK;
    public static final Color PALE_GREEN = new Color(128, 192, 128);
    public static final Color LIGHT = ColorUtil.LIGHT;
    public static final Color GREY = ColorUtil.gray(192);
}
