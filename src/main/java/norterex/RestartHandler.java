package norterex;

import org.jetbrains.annotations.NotNull;

/** Decides whether the program may restart now: it ends the program the normal way and then runs the restart, or declines. */
public interface RestartHandler {
    /** @return false when the restart was declined (e.g. a window was kept open); the restart action has not run then */
    boolean requestRestart(@NotNull Runnable restartAction);
}
