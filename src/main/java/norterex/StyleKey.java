package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Names a text style of the graph rows' text (a theme colour and bold); a StyleCache turns it into the style. */
public final class StyleKey {
    /** A row's subject. */
    public static final StyleKey SUBJECT = new StyleKey("graph.text", false);
    /** The subject of the checked-out commit while HEAD_BOLD_PROP is on. */
    public static final StyleKey HEAD_SUBJECT = new StyleKey("graph.text", true);

    @NotNull
    final String colorKey;
    final boolean bold;

    public StyleKey(@NotNull String colorKey, boolean bold) {
        this.colorKey = colorKey;
        this.bold = bold;
    }

    @Override
    public boolean equals(@Nullable Object o) {
        return o instanceof StyleKey other && colorKey.equals(other.colorKey) && bold == other.bold;
    }

    @Override
    public int hashCode() {
        return colorKey.hashCode() * 31 + (bold ? 1 : 0);
    }
}
