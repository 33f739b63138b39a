package norterex;

import org.jetbrains.annotations.NotNull;

/** Why Codex auto-detection found nothing to apply. */
record CodexProblem(@NotNull String key, @NotNull String message, @NotNull String details) {
}
