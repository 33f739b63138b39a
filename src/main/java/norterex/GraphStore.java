package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * The commits of a repository as graph nodes.
 */
public final class GraphStore {
    @NotNull private final Repository6 repository;

    private GraphStore(@NotNull Repository6 repository) {
        this.repository = repository;
    }

    @NotNull
    public static GraphStore forRepository(@NotNull Repository6 repository) {
        return new GraphStore(repository);
    }
}
