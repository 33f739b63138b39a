/*
 * Shows the filter's scope as a two-option combo, "Changed files" at index 0 and "All files" at
 * index 1. Picking an option passes its index to GraphFileFilter.setState, and the combo's menu is
 * filled by the listener that the panel supplies.
 */
package norterex;

import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

final class FileScopeToggle {

    private final MenuCombo toggle;

    public FileScopeToggle(GraphFileFilter state, Composite parent) {
        toggle = new MenuCombo(parent, "Changed files", "All files");

        // The combo's indices are used directly as filter states 0 and 1, so exactly two options
        // are required.
        Check.assertTrue(toggle.getOptionCount() == 2);

        toggle.setSelectedIndex(state.getState());
        toggle.addListener(SWT.Selection, e -> state.setState(toggle.getSelectedIndex()));
    }

    public Control getControl() {
        return toggle;
    }

    public void setChangeListener(Consumer<ActionSink> listener) {
        toggle.setMenuPopulator(listener);
    }
}
