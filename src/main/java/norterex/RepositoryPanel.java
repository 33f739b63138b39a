package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A panel of the window that its owner hosts: a subclass makes its control (and an optional header) in
 * {@link #initialize}; the title names the panel for screen readers. A layout asked for while the panel is hidden is
 * done when it shows again.
 */
public abstract class RepositoryPanel {
    @NotNull
    private final RepositoryOwner owner;
    @NotNull
    private final String id;
    @NotNull
    private String title;
    private Control widget;
    @Nullable
    private Control header;
    private boolean layoutPending;

    protected RepositoryPanel(@NotNull RepositoryOwner owner, @NotNull String id) {
        this.owner = owner;
        this.id = id;
        this.title = id;
    }

    @NotNull
    protected abstract Control createControl(@NotNull Composite parent);

    @Nullable
    protected abstract Control createHeader(@NotNull Shell parent);

    /** Makes the panel's control in the owner's composite, and its header. */
    protected final void initialize() {
        Composite parent = owner.getPanelParent();
        widget = createControl(parent);
        widget.setData("panel.id", id);
        AccessibilityNames.setName(title, widget);
        header = createHeader(parent.getShell());
        widget.addListener(SWT.Show, e -> {
            if (layoutPending) {
                relayout();
            }
        });
    }

    @NotNull
    public final RepositoryOwner getOwner() {
        return owner;
    }

    @NotNull
    public final Control getWidget() {
        return Check.notNull(widget);
    }

    @NotNull
    public final String getTitle() {
        return title;
    }

    protected final void setTitle(@NotNull String title) {
        this.title = title;
        if (widget != null && !widget.isDisposed()) {
            AccessibilityNames.setName(title, widget);
        }
    }

    protected final boolean isShowing() {
        return widget != null && !widget.isDisposed() && widget.isVisible();
    }

    protected final void relayout() {
        layoutPending = false;
        if (widget != null && !widget.isDisposed()) {
            widget.getParent().layout(true, true);
        }
    }

    protected final void scheduleLayout() {
        layoutPending = true;
    }

    /** Forgets what the panel shows; subclasses drop their own content first. */
    protected void reset() {
        layoutPending = false;
        if (widget != null && !widget.isDisposed()) {
            widget.getParent().layout(true, true);
        }
    }

    /** Resets the panel and disposes its controls. */
    public void dispose() {
        reset();
        if (header != null && !header.isDisposed()) {
            header.dispose();
        }
        if (widget != null && !widget.isDisposed()) {
            widget.dispose();
        }
    }
}
