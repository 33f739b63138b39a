package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A completed Codex turn as the app-server reported it. */
record TurnResult(@NotNull String threadId, @NotNull String turnId, @NotNull String status, @Nullable String errorMessage) {
}
