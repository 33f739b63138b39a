package norterex;

import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;

/** Lays a standard window's shell out anew when its view state changes (another mode shows other panes). */
final class ShellPaneLayout {
    private ShellPaneLayout() {
    }

    @NotNull
    static ShellPaneLayout create(@NotNull Shell shell, @NotNull StateProvider stateProvider) {
        stateProvider.addListener(() -> {
            if (!shell.isDisposed()) {
                shell.layout(true, true);
            }
        });
        return new ShellPaneLayout();
    }
}
