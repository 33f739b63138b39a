package norterex;

import java.util.function.Function;

import org.jetbrains.annotations.NotNull;

import norterex.merge.ChangeBlock;

/** The merge pane's items that show its change's right side and undo in the right pane. */
final class MergeRightNavigationItems extends NavigationMenuItems {
    MergeRightNavigationItems(@NotNull AbstractMergePanel panel, @NotNull TextPane pane, @NotNull TextPane other, @NotNull String prefix,
       @NotNull Function<ChangeBlock, ChangeBlock> counterpart, @NotNull UndoContext otherUndo) {
        super(panel, pane, other, prefix, counterpart, otherUndo);
    }

    @Override
    @NotNull
    String getOtherName() {
        return "Right";
    }
}
