/*
 * Supplies the log's ID column text for a row: its own commit id cut to seven hex digits, or empty
 * text for a row with no id.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The log's ID column: the commit's abbreviated id. */
final class CommitIdColumn extends LogColumn {
    private static final int LENGTH = 7;

    CommitIdColumn() {
        super("ID", 80);
    }

    @NotNull
    @Override
    public String getText(@NotNull CommitView row, @Nullable CommitView previous) {
        final CommitId id = row.getOwnKey();
        if (id == null) {
            return "";
        }
        final String hex = id.toHexString();
        // Math.min keeps substring from throwing on an id string shorter than seven digits.
        return hex.substring(0, Math.min(LENGTH, hex.length()));
    }
}
