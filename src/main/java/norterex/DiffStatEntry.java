package norterex;

import org.jetbrains.annotations.NotNull;

/** One changed file of a diff; {@code exactRename} when it was renamed without change. */
public record DiffStatEntry(@NotNull String oldPath, @NotNull String newPath, @NotNull ChangeType type, boolean exactRename) {
}
