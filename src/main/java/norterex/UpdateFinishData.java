package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

/** A download is complete: the version and where its package is staged for the installer. */
record UpdateFinishData(@NotNull String version, @NotNull Path file) {
}
