package norterex;

import java.util.function.Function;

import org.jetbrains.annotations.NotNull;

import norterex.merge.ChangeBlock;

/** The right pane's items that show its change in the merge result and undo there. */
final class RightNavigationItems extends NavigationMenuItems {
    RightNavigationItems(@NotNull AbstractMergePanel panel, @NotNull TextPane pane, @NotNull TextPane other, @NotNull String prefix,
       @NotNull Function<ChangeBlock, ChangeBlock> counterpart, @NotNull UndoContext otherUndo) {
        super(panel, pane, other, prefix, counterpart, otherUndo);
    }

    @Override
    @NotNull
    String getOtherName() {
        return "Result";
    }
}
