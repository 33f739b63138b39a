package norterex;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.jetbrains.annotations.NotNull;

/** Buttons that are enabled while one of the group's check boxes is selected (a dialog's Save and Discard). */
final class ButtonGroup {
    private final List<Button> checkBoxes = new ArrayList<>();
    private final List<Button> buttons = new ArrayList<>();

    void add(@NotNull Button button) {
        buttons.add(button);
        update();
    }

    void addCheckBox(@NotNull Button checkBox) {
        checkBoxes.add(checkBox);
        checkBox.addListener(SWT.Selection, event -> update());
        update();
    }

    private void update() {
        final boolean selected = checkBoxes.stream().anyMatch(box -> !box.isDisposed() && box.getSelection());
        buttons.stream().filter(button -> !button.isDisposed()).forEach(button -> button.setEnabled(selected));
    }
}
