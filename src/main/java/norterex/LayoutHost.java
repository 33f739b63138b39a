package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A composite that shows one of its children at a time, filling it; the others are hidden. */
final class LayoutHost extends Composite {
    private final StackLayout layout = new StackLayout();
    private final java.util.List<ControlSelectionListener> listeners = new java.util.ArrayList<>();

    LayoutHost(@NotNull Composite parent) {
        super(parent, SWT.NONE);
        setLayout(layout);
    }

    /** Shows the child and hides the one shown before. */
    void show(@NotNull Control control) {
        Check.isTrue(control.getParent() == this);
        if (layout.topControl != control) {
            layout.topControl = control;
            layout(true);
        }
    }

    /** Shows the child as the host's content. */
    void setContent(@NotNull Control control) {
        show(control);
    }

    /** Shows the child and tells the listeners which one is shown now. */
    void setActiveControl(@NotNull Control control) {
        final boolean changed = layout.topControl != control;
        show(control);
        if (changed) {
            for (ControlSelectionListener listener : listeners) {
                listener.controlShown(control);
            }
        }
    }

    void addActiveControlListener(@NotNull ControlSelectionListener listener) {
        listeners.add(listener);
    }

    @Nullable
    Control getActiveControl() {
        return layout.topControl;
    }

    @Override
    protected void checkSubclass() {
        // a plain composite with its own layout
    }
}
