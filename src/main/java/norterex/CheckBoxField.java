package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.jetbrains.annotations.NotNull;

/** A labelled check box of a settings page or dialog. */
public final class CheckBoxField {
    private final Button button;

    public CheckBoxField(@NotNull String label, @NotNull Composite parent) {
        button = new Button(parent, SWT.CHECK);
        button.setText(label);
    }

    /** A check box whose hint explains it. */
    public CheckBoxField(@NotNull String label, @NotNull HintText hint, @NotNull Composite parent) {
        this(label, parent);
        hint.attach(button);
    }

    /** Puts the check box into the group: the group's buttons are enabled while one of its check boxes is selected. */
    public void setButtonGroup(@NotNull ButtonGroup group) {
        group.addCheckBox(button);
    }

    @NotNull
    public Button getControl() {
        return button;
    }

    public boolean isSelected() {
        return button.getSelection();
    }

    /** A change is told to the listeners as a user's is (the rows a check box enables follow it). */
    public void setSelected(boolean selected) {
        if (button.getSelection() != selected) {
            button.setSelection(selected);
            button.notifyListeners(SWT.Selection, new Event());
        }
    }

    public void setEnabled(boolean enabled) {
        button.setEnabled(enabled);
    }

    /** The listener hears each change the user makes. */
    public void addChangeListener(@NotNull Listener listener) {
        button.addListener(SWT.Selection, listener);
    }

    /** The listener hears each change of the choice (a dialog checks its input again). */
    public void addModifyListener(@NotNull Listener listener) {
        button.addListener(SWT.Selection, listener);
    }

    public void bindTo(@NotNull Mnemonics mnemonics) {
        mnemonics.add(button);
    }
}
