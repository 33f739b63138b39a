package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

/** The repository whose pull-request states are merged: states read for another repository are not merged into its model. */
record MergeRoot(@NotNull Path repository) {
}
