package norterex;

import org.jetbrains.annotations.NotNull;

/** Runs a few seconds after it was last restarted. */
final class PollTask extends RestartableTask {
    PollTask(@NotNull AbstractWindow window) {
        super(window, 5000);
    }

    @Override
    protected void onTimer() {
    }
}
