package norterex;

import java.util.List;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A labelled drop-down of values (a {@link ComboField}) that remembers the value it was set to, to go back to it. */
final class LabeledCombo<T> {
    private final @NotNull ComboField field;
    private @NotNull List<String> values = List.of();
    private @Nullable String initial;

    LabeledCombo(@NotNull String label, @NotNull Composite parent) {
        field = new ComboField(label, parent);
    }

    @NotNull
    Control getControl() {
        return field.getControl();
    }

    void setWidthHint(int chars) {
        field.setWidthHint(chars);
    }

    /** Offers the values with the one selected. */
    void setValue(@NotNull List values, @Nullable String selected) {
        this.values = List.copyOf((List<String>) values);
        this.initial = selected;
        field.setItems(this.values, selected);
    }

    void bindSettings(@NotNull Mnemonics mnemonics) {
        field.bindTo(mnemonics);
    }

    /** The value chosen from the list, or null if none is. */
    @Nullable
    String getSelectedValue() {
        return field.getSelection();
    }

    /** The value shown now, chosen or typed. */
    @Nullable
    String getCurrentValue() {
        String text = field.getText();
        return text == null || text.isEmpty() ? field.getSelection() : text;
    }

    /** Back to the value it was last set to. */
    void reset() {
        field.setItems(values, initial);
    }

    void addChangeListener(@NotNull ChangeListener listener) {
        field.addChangeListener(e -> listener.fireChanged(true));
    }
}
