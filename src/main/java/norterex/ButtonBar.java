package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.jetbrains.annotations.NotNull;

/** The row of buttons at the bottom of a dialog. */
public final class ButtonBar {
    private final Composite composite;

    public ButtonBar(@NotNull Composite parent) {
        composite = new Composite(parent, SWT.NONE);
        final RowLayout layout = new RowLayout(SWT.HORIZONTAL);
        layout.marginLeft = layout.marginRight = layout.marginTop = layout.marginBottom = 0;
        layout.pack = false;
        composite.setLayout(layout);
    }

    @NotNull
    public Control getControl() {
        return composite;
    }

    /** Adds a button for the action; an affirmation becomes the shell's default button. */
    @NotNull
    public Button addButton(@NotNull Action2 action, @NotNull ButtonRole role) {
        final Button button = new Button(composite, SWT.PUSH);
        button.setText(action.getText() != null ? action.getText() : "");
        button.setEnabled(action.isEnabled());
        button.addListener(SWT.Selection, e -> action.run());
        final EnabledListener listener = property -> {
            if (!button.isDisposed()) {
                button.setEnabled(action.isEnabled());
            }
        };
        action.addListener(listener);
        button.addListener(SWT.Dispose, e -> action.removeListener(listener));
        if (role == ButtonRole.AFFIRMATION) {
            composite.getShell().setDefaultButton(button);
        }
        return button;
    }

    /** A note left of the buttons, in the bar's parent (which lays it out before the bar). */
    public void addHint(@NotNull String text) {
        final Label label = new Label(composite.getParent(), SWT.NONE);
        label.setText(text);
        label.moveAbove(composite);
    }

    @NotNull
    public Button addCheckbox(@NotNull String text) {
        final Button button = new Button(composite, SWT.CHECK);
        button.setText(text);
        return button;
    }
}
