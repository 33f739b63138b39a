/*
 * Keeps the label text, its styles, the compared ref and the painted range together; the position
 * is set after construction, and toString is the only member here that reads the fields back.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A painted ref label as a value: what it shows (its ref and the ref it is compared with) and where it was painted. */
final class RefLabelBadge {
    @NotNull
    private final ChangeInfo style;
    @NotNull
    private final String label;
    private final boolean comparison;
    @Nullable
    private final ChangeInfo otherStyle;
    @Nullable
    private final String otherName;
    @NotNull
    private final CommitLabelPainter colorSet;
    @Nullable
    private final CellStyle context;
    private final int commitColumn;
    private final boolean equal;
    private int x;
    private int width;
    private int end;

    RefLabelBadge(@NotNull ChangeInfo style, @NotNull String label, boolean comparison, @Nullable ChangeInfo otherStyle,
                  @Nullable String otherName, @NotNull CommitLabelPainter colorSet, @Nullable CellStyle context, int commitColumn,
                  boolean equal) {
        this.style = style;
        this.label = label;
        this.comparison = comparison;
        this.otherStyle = otherStyle;
        this.otherName = otherName;
        this.colorSet = colorSet;
        this.context = context;
        this.commitColumn = commitColumn;
        this.equal = equal;
    }

    /**
     * Called once the label is laid out; until then x and width stay 0.
     */
    void setPosition(int x, int width) {
        this.x = x;
        this.width = width;
    }

    void setEnd(int end) {
        this.end = end;
    }

    @Override
    public String toString() {
        // With label main, comparison on, equal false, otherName origin/main, x 10 and end 50,
        // this gives "main ~ origin/main [10..50]"; with comparison off it gives "main [10..50]",
        // and the stored width does not appear.
        return label + (comparison ? (equal ? " = " : " ~ ") + (otherName != null ? otherName : "") : "") + " [" + x + ".." + end + "]";
    }
}
