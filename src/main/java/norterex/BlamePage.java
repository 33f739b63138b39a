package norterex;

import org.jetbrains.annotations.NotNull;

/** A blame window: who last changed each line of a file. */
public interface BlamePage extends Page {
    /** The file shown. */
    @NotNull
    TreeKey getKey();

    void setSelected(boolean selected);

    void focus();

    /** Scrolls to the line (0-based) and selects it. */
    void setLine(int line);
}
