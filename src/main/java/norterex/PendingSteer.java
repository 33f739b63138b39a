package norterex;

import java.util.concurrent.CompletableFuture;

import org.jetbrains.annotations.NotNull;

/** A steering text that waits for the Codex turn to start. */
record PendingSteer(@NotNull String text, @NotNull CompletableFuture<Void> future) {
}
