package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.NotNull;

/** The strip above or below a pane of the standard window; it takes no room while it holds nothing. */
public final class PaneHeader extends Composite {
    private PaneHeader(@NotNull Composite parent) {
        super(parent, SWT.NONE);
        final GridLayout layout = new GridLayout(1, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        setLayout(layout);
    }

    @NotNull
    public static PaneHeader create(@NotNull Composite parent, boolean visible) {
        final PaneHeader header = new PaneHeader(parent);
        header.setVisible(visible);
        return header;
    }

    /** Shows or hides the header; the wait cursor over it while the window is busy. */
    public void setBusy(boolean visible, @NotNull BusyState state) {
        setVisible(visible);
        setCursor(state == BusyState.busy ? getDisplay().getSystemCursor(SWT.CURSOR_WAIT) : null);
    }
}
