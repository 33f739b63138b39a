package norterex;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/** Follows the download of a new version's package. */
interface UpdateCallback {
    void onStart(@NotNull UpdateStartData data);

    void onFinish(@NotNull UpdateFinishData data);

    void onProgress(@NotNull UpdateProgressData data);

    void onError(@NotNull String dialogTitle, @NotNull IOException e);

    void onComplete();
}
