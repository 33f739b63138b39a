package norterex;

import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;

/** The rows of a settings form, and their enabling by a check box. */
public final class FieldRows {
    private FieldRows() {
    }

    @NotNull
    public static RowItem of(@NotNull Control control) {
        return control::setEnabled;
    }

    @NotNull
    public static RowItem of(@NotNull CheckBoxField field) {
        return field::setEnabled;
    }

    @NotNull
    public static RowItem of(@NotNull ComboField field) {
        return field::setEnabled;
    }

    /** Enables the rows while the check box is ticked, now and on each change. */
    public static void bindEnablement(@NotNull CheckBoxField checkBox, @NotNull RowItem... rows) {
        final Runnable update = () -> {
            for (RowItem row : rows) {
                row.setEnabled(checkBox.isSelected());
            }
        };
        update.run();
        checkBox.addChangeListener(e -> update.run());
    }
}
