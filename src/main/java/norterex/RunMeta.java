package norterex;

import java.nio.file.Path;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** What a run was started with. */
record RunMeta(@NotNull String prompt, @Nullable String model, long startedAt, @Nullable Path workingDirectory,
               @NotNull List<String> attachments, @Nullable String reasoningEffort) {
}
