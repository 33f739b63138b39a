package norterex;

import org.jetbrains.annotations.NotNull;

/** The merge pane's item that copies its current block over the right side's. */
final class MergeRightMenuItems extends ChangeMenuItems {
    MergeRightMenuItems(@NotNull AbstractMergePanel panel, @NotNull TextPane pane, @NotNull TextPane other, @NotNull UndoContext otherUndo) {
        super(panel, pane, other, otherUndo);
    }

    @Override
    @NotNull
    String getText() {
        return "Copy to Right";
    }
}
