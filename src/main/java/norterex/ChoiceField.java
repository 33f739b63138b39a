/*
 * A labelled, read-only SWT combo in a two-column composite, backed by a list of the objects
 * behind its entries so that a selection index maps back to its object. setItems fills both,
 * getSelection reads the chosen object, addListener hears user choices and getControl gives the
 * composite to lay out.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A labelled drop-down choice among objects, each shown as {@link #format} gives it; the first is chosen at first. */
public class ChoiceField {
    private final Composite composite;
    private final Combo combo;
    /**
     * Holds the objects in the same order as the combo's entries, so index i here is entry i
     * there.
     */
    private final List<Object> items = new ArrayList<>();

    public ChoiceField(@NotNull String label, @NotNull Composite parent) {
        composite = new Composite(parent, SWT.NONE);
        final GridLayout layout = new GridLayout(2, false);
        layout.marginWidth = layout.marginHeight = 0;
        composite.setLayout(layout);
        new Label(composite, SWT.NONE).setText(label);
        combo = new Combo(composite, SWT.DROP_DOWN | SWT.READ_ONLY);
        combo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    }

    @NotNull
    protected String format(@NotNull Object element) {
        return String.valueOf(element);
    }

    public void setItems(@NotNull List<?> elements) {
        // Both lists are cleared and refilled together to keep their indices aligned. An empty
        // list leaves the combo with no selection, so getSelection then returns null.
        combo.removeAll();
        items.clear();
        for (Object element : elements) {
            items.add(element);
            combo.add(format(element));
        }
        if (!items.isEmpty()) {
            combo.select(0);
        }
    }

    @Nullable
    public Object getSelection() {
        final int index = combo.getSelectionIndex();
        // getSelectionIndex gives -1 when nothing is chosen, which maps to null.
        return index >= 0 ? items.get(index) : null;
    }

    /** The listener hears each choice the user makes. */
    public void addListener(@NotNull Listener listener) {
        combo.addListener(SWT.Selection, listener);
    }

    @NotNull
    public Control getControl() {
        return composite;
    }
}
