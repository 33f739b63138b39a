package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/** One CI refresh of a model: the CI server's operations and the CI state the model had when it started. */
final class CiSession {
    private final @NotNull CiOperations operations;
    private final @NotNull CiState previous;

    CiSession(@NotNull CiOperations operations, @NotNull CiState previous) {
        this.operations = operations;
        this.previous = previous;
    }

    /** The new CI state; the previous one when nothing changed. */
    @NotNull
    CiState refresh(@NotNull ConversationRef root, @NotNull List<? extends WorkingStatus.Entry> pullRequests, @NotNull Progress progress)
            throws RepositoryException {
        return operations.load(root, pullRequests, previous, progress);
    }
}
