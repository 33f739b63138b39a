package norterex;

import io.vavr.collection.Map;

import org.jetbrains.annotations.NotNull;

/** The changed files of a diff by their new path. */
public record DiffStat(@NotNull Map<String, DiffStatEntry> entries) {
}
