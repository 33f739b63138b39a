package norterex;

import java.nio.file.Path;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/** The times within which files of an Agent conversation storage may be deleted. */
record DeletionBounds(@NotNull Path rootPath, long minimumAllowedMillis, @NotNull List<TimeInterval> updateIntervals,
                      long maximumDeletionMillis) {
}
