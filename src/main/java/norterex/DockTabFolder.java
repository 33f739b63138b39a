package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.NotNull;

/** The tab folder of a docked view; its selected tab is styled as "selected". */
public class DockTabFolder extends CTabFolder {
    public DockTabFolder(@NotNull Composite parent) {
        super(parent, SWT.FLAT | SWT.TOP);
    }
}
