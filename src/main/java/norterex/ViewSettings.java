package norterex;

import org.eclipse.swt.graphics.Font;
import org.jetbrains.annotations.NotNull;

/** The size unit and fonts of the commit details view (CommitDetailsPanel and its HeaderView). */
public final class ViewSettings {
    /** The size unit: the header's author picture in pixels; the view asks for 5/2 of it in average characters of width. */
    public static final int BASE_SIZE = 32;

    @NotNull
    private final Cleanup.Theme theme;

    public ViewSettings(@NotNull Cleanup.Theme theme) {
        this.theme = theme;
    }

    @NotNull
    public Font getHeaderFont() {
        return theme.getHeaderFont();
    }
}
