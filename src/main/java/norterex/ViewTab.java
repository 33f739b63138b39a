package norterex;

import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;

/**
 * A tab of a view: a header (filter bar, view menu) above its content, built into the place its host gives it. The
 * content is built first, as a header may use what the content made. The primary controls take the focus when the tab
 * is focused; the secondary ones belong to the tab too (a filter field, the header's bar).
 */
public abstract class ViewTab implements StatusSink {
    /** The tab's status title (the log's graph tab: "Log (count)"); a host that shows tab titles (a StatusSink) shows it. */
    @Override
    public void setText(@NotNull String text) {
        if (host instanceof StatusSink sink) {
            sink.setText(text);
        }
    }

    @NotNull
    private final String id;
    @NotNull
    private final String description;
    // the window or view the tab is in
    @NotNull
    private final TabHost host;
    private Composite control;

    protected ViewTab(@NotNull String id, @NotNull String description, @NotNull TabHost host) {
        this.id = id;
        this.description = description;
        this.host = host;
    }

    /** Whether the user may close the tab; the log's graph tab may not. */
    public boolean isCloseable() {
        return true;
    }

    @NotNull
    protected abstract Control createHeader(@NotNull Composite composite);

    @NotNull
    protected abstract Control createContent(@NotNull Composite composite);

    protected abstract Set getPrimaryControls();

    protected abstract Set getSecondaryControls();

    /** Builds the tab into the parent: the content, then the header above it. */
    @NotNull
    public final Control createControl(@NotNull Composite parent) {
        control = new Composite(parent, SWT.NONE);
        final GridLayout layout = new GridLayout(1, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        layout.verticalSpacing = 2;
        control.setLayout(layout);
        control.setToolTipText(description);
        control.setData(id);
        final Control content = createContent(control);
        content.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        final Control header = createHeader(control);
        header.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
        header.moveAbove(content);
        return control;
    }

    /** Gives the focus to the first primary control that takes it, else to a secondary one. */
    public final boolean setFocus() {
        for (Set controls : new Set[]{getPrimaryControls(), getSecondaryControls()}) {
            for (Object candidate : controls) {
                if (candidate instanceof Control focusable && !focusable.isDisposed() && focusable.setFocus()) {
                    return true;
                }
            }
        }
        return false;
    }
}
