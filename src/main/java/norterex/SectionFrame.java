package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.NotNull;

/** A framed section of a pane: its content is placed in the pane, its body holds the section's controls. */
final class SectionFrame {
    private final @NotNull Composite content;
    private final @NotNull Composite body;

    private SectionFrame(@NotNull Composite content, @NotNull Composite body) {
        this.content = content;
        this.body = body;
    }

    static @NotNull SectionFrame wrap(@NotNull Composite parent) {
        Composite content = new Composite(parent, SWT.BORDER);
        content.setLayout(new FillLayout());
        Composite body = new Composite(content, SWT.NONE);
        body.setLayout(new FillLayout());
        return new SectionFrame(content, body);
    }

    @NotNull Composite getContent() {
        return content;
    }

    @NotNull Composite getBody() {
        return body;
    }
}
