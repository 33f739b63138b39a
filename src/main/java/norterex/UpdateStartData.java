package norterex;

import org.jetbrains.annotations.NotNull;

/** A download begins: the version and the package's size in bytes. */
record UpdateStartData(@NotNull String version, long size) {
}
