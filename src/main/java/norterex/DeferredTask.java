package norterex;

import org.jetbrains.annotations.NotNull;

/** Runs shortly after the window was last resized. */
final class DeferredTask extends RestartableTask {
    DeferredTask(@NotNull AbstractWindow window) {
        super(window, 200);
    }

    @Override
    protected void onTimer() {
    }
}
