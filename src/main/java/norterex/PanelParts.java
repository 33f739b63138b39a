package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.NotNull;

/** The box a panel's main control sits in: the container is laid out in the panel, the content holds the control. */
public final class PanelParts {
    private final @NotNull Composite container;
    private final @NotNull Composite content;

    private PanelParts(@NotNull Composite container, @NotNull Composite content) {
        this.container = container;
        this.content = content;
    }

    @NotNull
    public static PanelParts create(@NotNull Composite parent) {
        Composite container = new Composite(parent, SWT.NONE);
        container.setLayout(new FillLayout());
        Composite content = new Composite(container, SWT.NONE);
        content.setLayout(new FillLayout());
        return new PanelParts(container, content);
    }

    public @NotNull Composite getContainer() {
        return container;
    }

    public @NotNull Composite getContent() {
        return content;
    }
}
