package norterex;

import org.jetbrains.annotations.NotNull;

/** The file a blob source reads: its path in its work tree. */
record BlobEntry(@NotNull RelativePath path) {
}
