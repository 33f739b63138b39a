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

    /** A node of its own for a traversal: a copy of {@code node} with the same data and parents. */
    @NotNull
    WalkNode wrap(@NotNull WalkNode node) {
        return new WalkNode(node);
    }

    /** Hands {@code root} and the commits below it to {@code visitor}, each once. */
    void traverse(@NotNull WalkNode root, @NotNull CommitWalkVisitor visitor) throws RepositoryException {
        root.visit(visitor);
    }
}
