package norterex;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.TreeItem;
import org.jetbrains.annotations.NotNull;

/** A page's entry in a settings dialog's page list; pages added below it are indented under it. */
public final class Row {
    @NotNull
    final Named page;
    @NotNull
    final TreeItem item;
    @NotNull
    final Control control;

    Row(@NotNull Named page, @NotNull TreeItem item, @NotNull Control control) {
        this.page = page;
        this.item = item;
        this.control = control;
    }
}
