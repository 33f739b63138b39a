package norterex;

import org.eclipse.swt.SWT;
import org.jetbrains.annotations.NotNull;

/** The keys of one merge editor pane: Ctrl+Z undo, Ctrl+Y / Ctrl+Shift+Z redo, Alt+Down / Alt+Up next / previous change, over the pane's undo history. */
final class ActionSet {
    @NotNull
    final UndoContext undoContext;

    ActionSet(@NotNull AbstractMergePanel panel, @NotNull TextPane pane) {
        undoContext = new UndoContext(pane);
        pane.getTextWidget().addListener(SWT.KeyDown, e -> {
            final boolean ctrl = (e.stateMask & SWT.MOD1) != 0;
            if (ctrl && (e.keyCode == 'z' && (e.stateMask & SWT.SHIFT) == 0)) {
                undoContext.undo();
                e.doit = false;
            } else if (ctrl && (e.keyCode == 'y' || e.keyCode == 'z')) {
                undoContext.redo();
                e.doit = false;
            } else if ((e.stateMask & SWT.ALT) != 0 && (e.keyCode == SWT.ARROW_DOWN || e.keyCode == SWT.ARROW_UP)) {
                panel.navigate(e.keyCode == SWT.ARROW_DOWN);
                e.doit = false;
            } else {
                return;
            }
            panel.refreshAll();
        });
    }
}
