package norterex;

import org.jetbrains.annotations.NotNull;

/** The left (ours) pane's item that takes its current change into the merge result. */
final class LeftMenuItems extends ChangeMenuItems {
    LeftMenuItems(@NotNull AbstractMergePanel panel, @NotNull TextPane pane, @NotNull TextPane other, @NotNull UndoContext otherUndo) {
        super(panel, pane, other, otherUndo);
    }

    @Override
    @NotNull
    String getText() {
        return "Take Left";
    }
}
