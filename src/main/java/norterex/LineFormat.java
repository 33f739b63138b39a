/*
 * Holds, for one line index, the bullet a styled text shows there (null for none) and the indent
 * it gets; all three values are fixed at construction.
 */
package norterex;

import org.eclipse.swt.custom.Bullet;
import org.jetbrains.annotations.Nullable;

/** The bullet or indent of a line of a text. */
final class LineFormat {
    private final int line;
    @Nullable
    private final Bullet bullet;
    private final int indent;

    LineFormat(int line, @Nullable Bullet bullet, int indent) {
        this.line = line;
        this.bullet = bullet;
        this.indent = indent;
    }

    int getLine() {
        return line;
    }

    @Nullable
    Bullet getBullet() {
        return bullet;
    }

    int getIndent() {
        return indent;
    }
}
