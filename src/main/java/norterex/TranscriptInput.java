package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A transcript as the output view shows it, with its agent's operations and the key it is shown under. */
record TranscriptInput(@NotNull Transcript transcript, @NotNull AgentSessionOperations ops, @Nullable String key) {
}
