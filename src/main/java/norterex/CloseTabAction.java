package norterex;

import org.jetbrains.annotations.NotNull;

/** Closes a main window that was opened at start but got no repository. */
final class CloseTabAction implements Runnable {
    @NotNull
    private final Tab tab;
    @NotNull
    private final StartupSettings settings;

    CloseTabAction(@NotNull MainFrameController controller, @NotNull Tab tab, @NotNull StartupSettings settings) {
        this.tab = tab;
        this.settings = settings;
    }

    @Override
    public void run() {
        if (settings.isAutoClose() && tab.getRepositories().isEmpty() && !tab.hasPendingWork()) {
            tab.closeWindow();
        }
    }
}
