package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

/** The Codex settings auto-detection found: executable, arguments and cleanup arguments. */
record CodexLaunchSpec(@NotNull Path executable, @NotNull String arguments, @NotNull String cleanupArguments) {
}
