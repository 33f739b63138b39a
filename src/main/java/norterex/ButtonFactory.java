package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.NotNull;

/** Makes push buttons that show and run an action. */
public final class ButtonFactory {
    private ButtonFactory() {
    }

    /** A button with the action's text and tool tip, enabled as the action is, that runs it. */
    @NotNull
    public static Button create(@NotNull Action2 action, @NotNull Composite parent) {
        final Button button = new Button(parent, SWT.PUSH);
        button.setText(action.getText() != null ? action.getText() : "");
        button.setToolTipText(action.getToolTipText());
        button.setEnabled(action.isEnabled());
        button.addListener(SWT.Selection, e -> action.run());
        final EnabledListener listener = property -> {
            if (!button.isDisposed()) {
                button.setEnabled(action.isEnabled());
                button.setText(action.getText() != null ? action.getText() : "");
                button.setToolTipText(action.getToolTipText());
            }
        };
        action.addListener(listener);
        button.addListener(SWT.Dispose, e -> action.removeListener(listener));
        return button;
    }
}
