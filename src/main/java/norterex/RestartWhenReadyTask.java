package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;

/**
 * The restarter's check on the UI thread: restarts now unless the user is busy in a dialog; then it looks again a
 * period later ("restart.periodicalDelay" seconds, as the restarter reads it).
 */
final class RestartWhenReadyTask implements Runnable {
    private static final int MODAL = SWT.APPLICATION_MODAL | SWT.PRIMARY_MODAL | SWT.SYSTEM_MODAL;
    private static final int periodicalDelayMillis = Settings.getInt("restart.periodicalDelay", 1, 2147483, 60 * 60) * 1000;
    private static final Logger LOG = LoggerFactory.getLogger("sc.restarter");

    @NotNull
    private final UpdateStateHandler restarter;

    RestartWhenReadyTask(@NotNull UpdateStateHandler restarter) {
        this.restarter = restarter;
    }

    @Override
    public void run() {
        if (isDialogOpen()) {
            LOG.info("restart postponed: a dialog is open");
            Cleanup.invokeDelayed(periodicalDelayMillis, this);
            return;
        }
        LOG.info("restarting when ready");
        restarter.reset();
    }

    private static boolean isDialogOpen() {
        for (Shell shell : Display.getCurrent().getShells()) {
            if (!shell.isDisposed() && shell.isVisible() && (shell.getStyle() & MODAL) != 0) {
                return true;
            }
        }
        return false;
    }
}
