/*
 * Maps a file status to a theme colour key once, then returns a new brush that fills a 10-pixel
 * square in that colour, centred vertically in the row.
 */
package norterex;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Display;
import org.jetbrains.annotations.NotNull;

/** The icons of file rows: a square in the colour of the file's change. */
public final class IconProvider {
    private static final int SIZE = 10;

    private IconProvider() {
    }

    @NotNull
    public static Brush getIcon(@NotNull CommitFile file) {
        return getIcon(file.getStatus());
    }

    @NotNull
    public static Brush getIcon(@NotNull FileStatus status) {
        // Added and copied share the added colour; every status not named here gets the modified
        // colour.
        String key = switch (status) {
            case ADDED, COPIED -> "diff.added.frame";
            case REMOVED -> "diff.removed.frame";
            case UNCHANGED -> "diff.neutral";
            default -> "diff.modified.frame";
        };
        return new Brush() {
            @Override
            public void paint(int x, int y, int height, @NotNull GC gc) {
                Color background = gc.getBackground();
                // The colour is looked up on the current display at each paint, and the old
                // background is restored afterwards; with height 16, the square starts 3 pixels
                // below y.
                gc.setBackground(ThemeColors.getColor(key, Display.getCurrent()));
                gc.fillRectangle(x, y + (height - SIZE) / 2, SIZE, SIZE);
                gc.setBackground(background);
            }

            @Override
            public int getWidth() {
                return SIZE;
            }

            @Override
            public int getHeight() {
                return SIZE;
            }
        };
    }
}
