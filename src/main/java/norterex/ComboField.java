/*
 * Wraps a read-only SWT Combo. With no label the combo is placed directly in the parent; with a
 * label it goes into a two-column composite after the label, and getControl returns whichever of
 * these is outermost. A parallel list holds one value per combo item in the same order, so combo
 * index i pairs with values.get(i). Items must be added only through addItem or setItems to keep
 * the two aligned. Selecting by value picks the first item with an equal value.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A drop-down choice of a settings page, with its label in front when it has one; items may carry a value. */
public final class ComboField {
    @Nullable
    private final Label label;
    private final Combo combo;
    private final Control control;
    private final List<Object> values = new ArrayList<>();

    public ComboField(@Nullable String label, @NotNull Composite parent) {
        if (label == null) {
            this.label = null;
            // Without a label the combo itself is the outer control that callers lay out.
            combo = new Combo(parent, SWT.DROP_DOWN | SWT.READ_ONLY);
            control = combo;
            return;
        }
        final Composite composite = new Composite(parent, SWT.NONE);
        final GridLayout layout = new GridLayout(2, false);
        // Zero margins keep the composite from adding space around the label and combo.
        layout.marginWidth = layout.marginHeight = 0;
        composite.setLayout(layout);
        this.label = new Label(composite, SWT.NONE);
        this.label.setText(label);
        combo = new Combo(composite, SWT.DROP_DOWN | SWT.READ_ONLY);
        // The combo takes the extra horizontal space, while the label keeps its natural width.
        combo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        control = composite;
    }

    @NotNull
    public Control getControl() {
        return control;
    }

    public void addItem(@NotNull String text, @Nullable Object value) {
        combo.add(text);
        values.add(value);
    }

    /** Replaces the items by the texts, each its own value, and selects the given one. */
    public void setItems(@NotNull List<String> items, @Nullable String selected) {
        combo.removeAll();
        // The values are cleared together with the combo's items so the indices stay paired.
        values.clear();
        for (String item : items) {
            addItem(item, item);
        }
        select(selected);
    }

    public void select(@Nullable Object value) {
        // The match uses equals and takes the first equal value. A value that no item carries
        // leaves nothing selected. Null selects an item added with a null value, if there is one.
        final int index = values.indexOf(value);
        if (index >= 0) {
            combo.select(index);
        }
        else {
            combo.deselectAll();
        }
    }

    @Nullable
    public Object getSelected() {
        final int index = combo.getSelectionIndex();
        // Null comes back both when nothing is selected and when the selected item was added with
        // a null value.
        return index >= 0 ? values.get(index) : null;
    }

    @Nullable
    public String getSelection() {
        final int index = combo.getSelectionIndex();
        return index >= 0 ? combo.getItem(index) : null;
    }

    @NotNull
    public String getText() {
        return combo.getText();
    }

    /** Makes the drop-down as wide as the given number of average characters. */
    public void setWidthHint(int chars) {
        final GC gc = new GC(combo);
        // For example, an average width of 7.2 px times 10 characters gives 72 px; ceil rounds any
        // fraction up.
        final int width = (int) Math.ceil(gc.getFontMetrics().getAverageCharacterWidth() * chars);
        gc.dispose();
        // Reuses the existing GridData, as set in the labelled case, so its fill and grab settings
        // survive; otherwise a fresh one is made.
        final GridData data = combo.getLayoutData() instanceof GridData gridData ? gridData : new GridData();
        data.widthHint = width;
        combo.setLayoutData(data);
    }

    public void setEnabled(boolean enabled) {
        if (label != null) {
            label.setEnabled(enabled);
        }
        combo.setEnabled(enabled);
    }

    /** The listener hears each choice the user makes. */
    public void addChangeListener(@NotNull Listener listener) {
        combo.addListener(SWT.Selection, listener);
    }

    public void bindTo(@NotNull Mnemonics mnemonics) {
        if (label != null) {
            // Only the label is registered; a field without a label adds nothing.
            mnemonics.add(label);
        }
    }
}
