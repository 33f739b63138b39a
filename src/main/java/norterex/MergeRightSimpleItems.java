package norterex;

import org.jetbrains.annotations.NotNull;

/** The merge pane's item that inserts its selected lines into the right pane. */
final class MergeRightSimpleItems extends SimpleMenuItems {
    MergeRightSimpleItems(@NotNull AbstractMergePanel panel, @NotNull TextPane pane, @NotNull TextPane other, @NotNull String prefix, @NotNull UndoContext otherUndo) {
        super(panel, pane, other, prefix, otherUndo);
    }

    @Override
    @NotNull
    String getOtherName() {
        return "Right";
    }
}
