package norterex;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The key of a theme colour, resolved for a control when drawn. */
public final class ColorKey {
    public static final ColorKey SECONDARY = new ColorKey(ColorUtil.SECONDARY);
    public static final ColorKey WARNING = new ColorKey("warning");
    public static final ColorKey AHEAD = new ColorKey("aheadBehind.classic.ahead");
    public static final ColorKey BEHIND = new ColorKey("aheadBehind.classic.behind");

    private final String name;

    public ColorKey(@NotNull String name) {
        this.name = name;
    }

    @NotNull
    public String getName() {
        return name;
    }

    /** The colour of the key in the control's theme, if it has one. */
    @Nullable
    public static Color resolve(@Nullable ColorKey key, @NotNull Control control) {
        return key != null ? ControlThemes.getThemeColor(key.name, control) : null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ColorKey other && name.equals(other.name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
