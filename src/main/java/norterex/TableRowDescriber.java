/*
 * Adds an accessible listener to the view's table that answers name requests. The table itself
 * gets the fixed name; a child ID that is a valid row index with data gets describe of that row's
 * object. Each install call adds another listener.
 */
package norterex;

import org.eclipse.swt.accessibility.ACC;
import org.eclipse.swt.accessibility.AccessibleAdapter;
import org.eclipse.swt.accessibility.AccessibleEvent;
import org.eclipse.swt.widgets.Table;
import org.jetbrains.annotations.NotNull;

/** Gives screen readers the table's name and a sentence for each row (commit files, branches, refs). */
abstract class TableRowDescriber<T> {
    private final @NotNull String name;
    private final @NotNull TableView table;

    TableRowDescriber(@NotNull String name, @NotNull TableView table) {
        this.name = name;
        this.table = table;
    }

    @NotNull
    protected abstract String describe(@NotNull T row);

    public void install() {
        Table control = table.getTable();
        control.getAccessible().addAccessibleListener(new AccessibleAdapter() {
            @Override
            public void getName(AccessibleEvent e) {
                if (e.childID == ACC.CHILDID_SELF) {
                    e.result = name;
                } else if (e.childID >= 0 && e.childID < control.getItemCount()
                           && control.getItem(e.childID).getData() != null) {
                    // The row data is cast without a check, so each row's data must be a T.
                    e.result = describe((T) control.getItem(e.childID).getData());
                }
            }
        });
    }
}
