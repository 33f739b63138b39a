package norterex;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.jetbrains.annotations.NotNull;

import norterex.merge.ChangePair;

/** A click on a band of the right gutter takes that pair's right (theirs) side into the merge result. */
final class RightGutterListener implements Listener {
    @NotNull
    private final AbstractMergePanel panel;

    RightGutterListener(@NotNull AbstractMergePanel panel) {
        this.panel = panel;
    }

    @Override
    public void handleEvent(Event event) {
        if (event.data instanceof ChangePair pair && !pair.getRightSide().getStatus().isResolved()) {
            panel.mergePane.setCurrentBlock(pair);
            panel.rightApplier.apply(pair, pair.getRightSide(), false, panel.mergeActions);
            panel.refreshAll();
        }
    }
}
