package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

/** A Codex executable that was found. */
record CodexBinary(@NotNull Path path) {
    @NotNull Path getPath() {
        return path;
    }
}
