package norterex;

import org.jetbrains.annotations.NotNull;

/** A variable of the environment git runs a merge in (MergeHandler), by its name. */
record EnvVar(@NotNull String name) {
}
