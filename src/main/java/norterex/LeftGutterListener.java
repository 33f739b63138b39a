package norterex;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.jetbrains.annotations.NotNull;

import norterex.merge.ChangePair;

/** A click on a band of the left gutter takes that pair's left (ours) side into the merge result. */
final class LeftGutterListener implements Listener {
    @NotNull
    private final AbstractMergePanel panel;

    LeftGutterListener(@NotNull AbstractMergePanel panel) {
        this.panel = panel;
    }

    @Override
    public void handleEvent(Event event) {
        if (event.data instanceof ChangePair pair && !pair.getLeftSide().getStatus().isResolved()) {
            panel.mergePane.setCurrentBlock(pair);
            panel.leftApplier.apply(pair.getLeftSide(), pair, true, panel.mergeActions);
            panel.refreshAll();
        }
    }
}
