package norterex;

import org.jetbrains.annotations.NotNull;

/** The right (theirs) pane's item that takes its current change into the merge result. */
final class RightMenuItems extends ChangeMenuItems {
    RightMenuItems(@NotNull AbstractMergePanel panel, @NotNull TextPane pane, @NotNull TextPane other, @NotNull UndoContext otherUndo) {
        super(panel, pane, other, otherUndo);
    }

    @Override
    @NotNull
    String getText() {
        return "Take Right";
    }
}
