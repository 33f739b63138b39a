package norterex;

import org.eclipse.swt.widgets.Composite;

/** A changes view's status: its title goes to the sink the factory made; activating it brings the view forward. */
final class StatusSinkImpl implements StatusSink {
    private final ChangesViewBase view;
    private final StatusSink target;

    StatusSinkImpl(ChangesViewBase view, String id, String title, StatusSinkFactory factory) {
        this.view = view;
        target = factory.create(id, title);
        target.setText(title);
    }

    @Override
    public void setText(String text) {
        target.setText(text);
    }

    /** The view's window comes to the front and the view's shown pane takes the focus. */
    void activate() {
        final Composite composite = view.getViewComposite();
        composite.getShell().setActive();
        composite.setFocus();
    }
}
