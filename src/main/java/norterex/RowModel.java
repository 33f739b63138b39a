package norterex;

import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.Nullable;

/** The header row of a files tab: the control its editor made for it, by which the tab finds the row. */
final class RowModel {
    @Nullable
    private Control control;

    private RowModel() {
    }

    static RowModel create() {
        return new RowModel();
    }

    /** The row's control; null until the editor is made. */
    @Nullable
    Control getId() {
        return control;
    }

    void setControl(@Nullable Control control) {
        this.control = control;
    }
}
