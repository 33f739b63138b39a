package norterex;

import org.eclipse.swt.SWT;
import org.jetbrains.annotations.NotNull;

import norterex.merge.FocusTracker;

/** The pane of the merge editor focused last (the merge pane until another gets the focus); a focus change notifies the panel's group listeners. */
final class PaneFocusTracker implements FocusTracker {
    @NotNull
    private TextPane focused;

    PaneFocusTracker(@NotNull AbstractMergePanel panel, @NotNull TextPane left, @NotNull TextPane right, @NotNull TextPane merge) {
        focused = merge;
        for (TextPane pane : new TextPane[]{left, right, merge}) {
            pane.getTextWidget().addListener(SWT.FocusIn, e -> {
                focused = pane;
                panel.fireGroupChanged();
            });
        }
    }

    @Override
    @NotNull
    public TextPane getFocused() {
        return focused;
    }
}
