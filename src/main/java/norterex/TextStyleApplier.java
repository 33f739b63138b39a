package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;

/** Binds an action to a key stroke on a control: the key, pressed while the control has the focus, runs the action. */
final class TextStyleApplier {
    private TextStyleApplier() {
    }

    static void register(@NotNull Action2 action, @NotNull KeyStroke keyStroke, @NotNull Control control) {
        control.addListener(SWT.KeyDown, e -> {
            if (keyStroke.matches(e)) {
                action.run();
                e.doit = false;
            }
        });
    }
}
