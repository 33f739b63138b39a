package norterex;

import org.jetbrains.annotations.NotNull;

/** Runs once, as soon as the UI thread is free. */
final class HelperTask extends RestartableTask {
    HelperTask(@NotNull AbstractWindow window) {
        super(window, 0);
    }

    @Override
    protected void onTimer() {
    }
}
