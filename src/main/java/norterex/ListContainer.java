package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;

/** The composite a list is created in (its viewport); the list fills it, and it is the list's control in its parent. */
final class ListContainer {
    private final @NotNull Composite root;

    private ListContainer(@NotNull Composite root) {
        this.root = root;
    }

    @NotNull
    static ListContainer wrap(@NotNull Composite parent) {
        Composite root = new Composite(parent, SWT.NONE);
        root.setLayout(new FillLayout());
        return new ListContainer(root);
    }

    @NotNull
    Composite getViewport() {
        return root;
    }

    @NotNull
    Control getRoot() {
        return root;
    }
}
