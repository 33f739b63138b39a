package norterex;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

/** Counts the graph's rows that match the given people (authors and committers). */
public interface NodeCounter {
    int count(@NotNull Set people, boolean onlyIfChanged);
}
