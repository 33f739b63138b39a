package norterex;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Knows the ancestors of commits shown in a graph.
 */
public interface AncestorSource {
    @NotNull
    static AncestorSource empty() {
        return key -> Set.of();
    }

    @NotNull
    static AncestorSource createDefault() {
        return empty();
    }

    @NotNull
    Set<CommitId> getAncestors(@NotNull CommitId key);
}
