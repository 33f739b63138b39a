package norterex;

import java.util.List;

import org.eclipse.swt.SWT;
import org.jetbrains.annotations.NotNull;

/** Which of the merge editor's own keyboard commands a panel gets besides its sources' actions. */
enum ActionDefaults {
    /** None: the panes' context menus and the gutters take the changes. */
    NONE,
    /** Take left Ctrl+Shift+Left, take right Ctrl+Shift+Right. */
    TAKE;

    @NotNull
    List<Action2> create(@NotNull AbstractMergePanel panel) {
        if (this == NONE) {
            return List.of();
        }
        final Action2 left = Action2.create("Take Left", () -> panel.applyChange(true));
        left.setKeyStroke(KeyStroke.of(SWT.MOD1 | SWT.SHIFT, SWT.ARROW_LEFT));
        final Action2 right = Action2.create("Take Right", () -> panel.applyChange(false));
        right.setKeyStroke(KeyStroke.of(SWT.MOD1 | SWT.SHIFT, SWT.ARROW_RIGHT));
        return List.of(left, right);
    }
}
