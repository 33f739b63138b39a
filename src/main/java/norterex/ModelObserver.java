package norterex;

import org.jetbrains.annotations.NotNull;

/** Hears when a ModelRepository starts and stops refreshing, and its messages. */
interface ModelObserver {
    void onBusy(boolean busy);

    void onMessage(@NotNull String message, boolean hint);
}
