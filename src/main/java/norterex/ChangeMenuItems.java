package norterex;

import org.jetbrains.annotations.NotNull;

import norterex.merge.ChangeBlock;
import norterex.merge.ChangePair;

/**
 * The context menu item that takes the pane's current change into the neighbouring pane (a side's change into the
 * merge result, or the result's block into a side), recorded in that pane's undo history.
 */
abstract class ChangeMenuItems implements MenuItemContributor {
    @NotNull
    private final AbstractMergePanel panel;
    @NotNull
    private final TextPane pane;
    @NotNull
    private final TextPane other;
    @NotNull
    private final UndoContext otherUndo;

    ChangeMenuItems(@NotNull AbstractMergePanel panel, @NotNull TextPane pane, @NotNull TextPane other, @NotNull UndoContext otherUndo) {
        this.panel = panel;
        this.pane = pane;
        this.other = other;
        this.otherUndo = otherUndo;
    }

    /** The item's text. */
    @NotNull
    abstract String getText();

    @Override
    public void createMenuItems(int localIndex, Integer remoteIndex, @NotNull ActionSink sink) {
        final ChangeBlock block = pane.getMapping().getBlockAt(localIndex);
        final ChangePair pair = block instanceof ChangeSide side ? side.getPair() : block instanceof ChangePair p ? p : null;
        final Action2 action = Action2.create(getText(), () -> {
            if (pair == null) {
                return;
            }
            // the applier of the two panes; its first block is always the one in the pane left of the other
            final boolean leftPair = pane == panel.leftPane || other == panel.leftPane;
            final ChangeSide side = leftPair ? pair.getLeftSide() : pair.getRightSide();
            final boolean towardsRight = pane == panel.leftPane || pane == panel.mergePane && other == panel.rightPane;
            if (leftPair) {
                panel.leftApplier.apply(side, pair, towardsRight, otherUndo);
            } else {
                panel.rightApplier.apply(pair, side, towardsRight, otherUndo);
            }
            panel.refreshAll();
        });
        action.setEnabled(pair != null && other.isEditable());
        sink.add(action);
    }
}
