package norterex;

import org.jetbrains.annotations.NotNull;

/** Hears the clicks on the links of a blame annotation column (a {@link HyperlinkArea}). */
public interface HyperlinkListener {
    void hyperlinkClicked(@NotNull Object link);
}
