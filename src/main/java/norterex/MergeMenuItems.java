package norterex;

import org.jetbrains.annotations.NotNull;

/** The merge pane's item that copies its current block over the left side's. */
final class MergeMenuItems extends ChangeMenuItems {
    MergeMenuItems(@NotNull AbstractMergePanel panel, @NotNull TextPane pane, @NotNull TextPane other, @NotNull UndoContext otherUndo) {
        super(panel, pane, other, otherUndo);
    }

    @Override
    @NotNull
    String getText() {
        return "Copy to Left";
    }
}
