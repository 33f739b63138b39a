package norterex;

import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The line ranges of one changed block on one side, paired with the block's ranges on the other side. */
public final class ChangeListBuilder {
    @Nullable
    private ChangeListBuilder paired;
    // whether one of the ranges has text; an empty side only marks the position
    private boolean hasText;

    /** Sorts the ranges of one line by column. */
    static void normalize(@NotNull List<SelectionRange> changes) {
        changes.sort(Comparator.comparingInt(SelectionRange::start).thenComparingInt(SelectionRange::end));
    }

    /** Renumbers the ranges of a line that moves up by {@code lines}. */
    static void shift(@NotNull List<SelectionRange> changes, int lines) {
        for (SelectionRange change : changes) {
            change.shift(lines);
        }
    }

    @NotNull
    SelectionRange newChange(int start, int end, int line, boolean lineEnding) {
        hasText |= end > start;
        return new SelectionRange(this, start, end, line, lineEnding);
    }

    /** Whether the block replaces text: both it and its paired block have text. */
    public boolean isModified() {
        return hasText && paired != null && paired.hasText;
    }

    void pairWith(@NotNull ChangeListBuilder other) {
        this.paired = other;
        other.paired = this;
    }
}
