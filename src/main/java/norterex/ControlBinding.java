package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Listener;
import org.jetbrains.annotations.NotNull;

/**
 * Binds a pane's content to its container: the container is filled by the one child made in it (getSettings: the
 * parent to make it in); the handler lays the container out again, once attached to its host.
 */
final class ControlBinding {
    @NotNull
    private final Composite container;

    private ControlBinding(@NotNull Composite container) {
        this.container = container;
    }

    @NotNull
    static ControlBinding bind(@NotNull Composite container) {
        container.setLayout(new FillLayout());
        return new ControlBinding(container);
    }

    @NotNull
    Composite getSettings() {
        return container;
    }

    @NotNull
    Listener getHandler() {
        return event -> {
            if (!container.isDisposed() && (event == null || event.type == SWT.Resize || event.type == SWT.Show)) {
                container.layout(true, true);
            }
        };
    }
}
