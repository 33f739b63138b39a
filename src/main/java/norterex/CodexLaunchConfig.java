package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** What a Codex turn is started with; a thread id resumes that thread. */
record CodexLaunchConfig(@NotNull String cwd, @NotNull String prompt, @Nullable String model, @Nullable String effort,
                         @Nullable String serviceTier, @Nullable String threadId) {
}
