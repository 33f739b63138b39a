package norterex;

import org.jetbrains.annotations.NotNull;

/** The merge pane's item that inserts its selected lines into the left pane. */
final class MergeSimpleItems extends SimpleMenuItems {
    MergeSimpleItems(@NotNull AbstractMergePanel panel, @NotNull TextPane pane, @NotNull TextPane other, @NotNull String prefix, @NotNull UndoContext otherUndo) {
        super(panel, pane, other, prefix, otherUndo);
    }

    @Override
    @NotNull
    String getOtherName() {
        return "Left";
    }
}
