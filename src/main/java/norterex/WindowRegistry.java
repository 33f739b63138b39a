package norterex;

import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;

/** Names a window of the program by its id and has it closed with the program's other windows. */
final class WindowRegistry {
    static final String ID_KEY = "norterex.window";

    private WindowRegistry() {
    }

    static void register(@NotNull String id, @NotNull Shell shell) {
        shell.setData(ID_KEY, id);
        Cleanup.getShellRegistry().register(shell);
    }
}
