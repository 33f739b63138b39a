package norterex;

import java.util.List;

import com.miratra.norterex.AppContext;

import org.jetbrains.annotations.NotNull;

/** The program's restart handler: closes the main windows as File > Exit does (each may ask first) and restarts once all are closed. */
public final class WindowsClosingRestartHandler implements RestartHandler {
    @NotNull
    private final AppContext app;

    public WindowsClosingRestartHandler(@NotNull AppContext app) {
        this.app = app;
    }

    @Override
    public boolean requestRestart(@NotNull Runnable restartAction) {
        Cleanup.assertEdt();
        for (Page page : List.copyOf(app.getTabBar().getItems())) {
            if (page instanceof AbstractWindow open && !open.isDisposed()) {
                open.closeWindow();
            }
        }
        for (Page page : app.getTabBar().getItems()) {
            if (page instanceof AbstractWindow open && !open.isDisposed()) {
                return false;
            }
        }
        restartAction.run();
        return true;
    }
}
