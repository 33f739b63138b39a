package norterex;

import org.jetbrains.annotations.NotNull;

/** Runs every second while the window is open. */
final class IdleTask extends RestartableTask {
    IdleTask(@NotNull AbstractWindow window) {
        super(window, 1000);
    }

    @Override
    protected void onTimer() {
    }
}
