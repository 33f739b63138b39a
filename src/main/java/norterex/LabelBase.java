package norterex;

import java.util.List;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A labelled drop-down choice of items, each shown by the text {@link #getLabel} gives it. */
abstract class LabelBase<T> {
    private final ComboField field;

    protected LabelBase(@NotNull String title, @NotNull Composite parent) {
        field = new ComboField(title, parent);
    }

    @NotNull
    protected abstract String getLabel(@NotNull T item);

    @NotNull
    Control getControl() {
        return field.getControl();
    }

    /** Replaces the items; the first one is chosen. */
    void setItems(@NotNull List<T> items) {
        field.setItems(List.of(), null);
        for (T item : items) {
            field.addItem(getLabel(item), item);
        }
        if (!items.isEmpty()) {
            field.select(items.getFirst());
        }
    }

    void select(@Nullable T item) {
        field.select(item);
    }

    @SuppressWarnings("unchecked")
    @Nullable
    T getSelection() {
        return (T) field.getSelected();
    }
}
