/*
 * Reads the block under the merge pane's caret line when the listener's event arrives. If the
 * block is a ChangePair, it becomes the merge pane's current block, and its left and right sides
 * become current in the side panes. Both side panes then scroll to their carets, and the panel
 * refreshes. Any other block, or no block, is ignored.
 */
package norterex;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.jetbrains.annotations.NotNull;

import norterex.merge.ChangeBlock;
import norterex.merge.ChangePair;

/** A double click on a change of the merge pane shows that change's sides in the side panes. */
final class MergeGutterListener implements Listener {
    @NotNull
    private final AbstractMergePanel panel;

    MergeGutterListener(@NotNull AbstractMergePanel panel) {
        this.panel = panel;
    }

    @Override
    public void handleEvent(Event event) {
        final TextPane merge = panel.mergePane;
        final ChangeBlock block = merge.getMapping().getBlockAt(merge.getTextWidget().getLineAtOffset(merge.getTextWidget().getCaretOffset()));
        if (block instanceof ChangePair pair) {
            merge.setCurrentBlock(pair);
            panel.leftPane.setCurrentBlock(pair.getLeftSide());
            panel.rightPane.setCurrentBlock(pair.getRightSide());
            panel.leftPane.revealCaret();
            panel.rightPane.revealCaret();
            panel.refreshAll();
        }
    }
}
