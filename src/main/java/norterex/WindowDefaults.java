package norterex;

import org.eclipse.swt.graphics.Point;
import org.jetbrains.annotations.NotNull;

/** Sizes every window keeps to. */
public final class WindowDefaults {
    private WindowDefaults() {
    }

    /** A new point each call: the caller shrinks it to the screen. */
    @NotNull
    public static Point getMinimumSize() {
        return new Point(400, 300);
    }
}
