package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/** The tool bar at the right of a changes view's status row; its buttons are added by a filler. */
final class StatusToolBar {
    private final Composite composite;

    private StatusToolBar(Composite parent) {
        composite = new Composite(parent, SWT.NONE);
        final org.eclipse.swt.layout.FillLayout layout = new org.eclipse.swt.layout.FillLayout();
        composite.setLayout(layout);
    }

    static StatusToolBar create(Composite parent) {
        return new StatusToolBar(parent);
    }

    Control getControl() {
        return composite;
    }

    /** Puts in the tool bar the filler makes, in place of the one before. */
    void setToolbar(ToolbarFiller filler) {
        for (Control child : composite.getChildren()) {
            child.dispose();
        }
        final ToolBarBuilder builder = ToolBarBuilder.create(composite);
        filler.build(builder);
        composite.getParent().layout(true, true);
    }
}
