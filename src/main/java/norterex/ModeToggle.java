package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;

/** A toggle button of a {@link ModeGroup}: pressing it selects its mode. */
final class ModeToggle {
    private final ModeGroup group;
    private final Button button;
    private boolean selectedState;

    ModeToggle(@NotNull String text, @NotNull ModeGroup group, @NotNull Composite parent) {
        this.group = group;
        button = new Button(parent, SWT.TOGGLE);
        button.setText(text);
        // a pressed toggle stays pressed: its mode is the group's selection
        button.addListener(SWT.Selection, e -> group.select(this, true));
        group.add(this);
    }

    @NotNull
    Control getControl() {
        return button;
    }

    /** Selects this toggle without telling the group's listener, as for the mode read from the settings. */
    void select() {
        group.select(this, false);
    }

    boolean isSelected() {
        return button.getSelection();
    }

    /** Returns whether the state changed. */
    boolean setSelected(boolean selected) {
        final boolean changed = selected != selectedState;
        selectedState = selected;
        button.setSelection(selected);
        return changed;
    }
}
