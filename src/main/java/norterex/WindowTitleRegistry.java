package norterex;

import java.util.Map;
import java.util.WeakHashMap;

import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The title each open window was last given, by its shell. */
final class WindowTitleRegistry {
    private static final Map<Shell, String> TITLES = new WeakHashMap<>();

    private WindowTitleRegistry() {
    }

    static void update(@Nullable String title, @NotNull AbstractWindow window, @NotNull Shell shell) {
        Cleanup.assertEdt();
        TITLES.put(shell, title);
    }
}
