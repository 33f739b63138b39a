package norterex;

import org.jetbrains.annotations.NotNull;

/** The right pane's item that inserts its selected lines into the merge result. */
final class RightSimpleItems extends SimpleMenuItems {
    RightSimpleItems(@NotNull AbstractMergePanel panel, @NotNull TextPane pane, @NotNull TextPane other, @NotNull String prefix, @NotNull UndoContext otherUndo) {
        super(panel, pane, other, prefix, otherUndo);
    }

    @Override
    @NotNull
    String getOtherName() {
        return "Result";
    }
}
