package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Listener;
import org.jetbrains.annotations.NotNull;

/** A labelled radio button of a group; the group's first one starts chosen. */
public final class RadioButton {
    @NotNull
    private final Button button;
    @NotNull
    private final RadioButtonGroup group;

    public RadioButton(@NotNull String label, @NotNull RadioButtonGroup group, @NotNull Composite parent) {
        // SWT.RADIO buttons exclude each other only under one parent: the group does it across parents
        button = new Button(parent, SWT.RADIO);
        button.setText(label);
        this.group = group;
        group.add(this);
        button.addListener(SWT.Selection, e -> {
            if (button.getSelection()) {
                group.select(this);
            }
        });
    }

    @NotNull
    public Button getControl() {
        return button;
    }

    public boolean isSelected() {
        return button.getSelection();
    }

    public void select() {
        group.select(this);
    }

    /** The listener hears each change the user makes. */
    public void addSelectionListener(@NotNull Listener listener) {
        button.addListener(SWT.Selection, listener);
    }

    /** The listener hears each change of the choice (the dialog checks its input again). */
    public void addModifyListener(@NotNull Listener listener) {
        button.addListener(SWT.Selection, listener);
    }
}
