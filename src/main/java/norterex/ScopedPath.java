package norterex;

import org.jetbrains.annotations.NotNull;

/** A repository path to refresh, with how much below it has changed. */
record ScopedPath(@NotNull RelativePath path, @NotNull WatchScope scope) {
}
