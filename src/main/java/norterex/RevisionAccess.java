package norterex;

import org.jetbrains.annotations.NotNull;

/** Access to the commits of a tab's repository for the AI workers: each query opens the repository and walks it. */
final class RevisionAccess {
    @NotNull
    private final ExecutionContext context;
    @NotNull
    private final ConversationRef repository;

    RevisionAccess(@NotNull ExecutionContext context, @NotNull ConversationRef repository) {
        this.context = context;
        this.repository = repository;
    }

    public <T> T query(@NotNull RevisionQuery<T> query) throws RepositoryException {
        try (Repository7 repo = context.openRepository(repository)) {
            return query.apply(new RevisionWalker(repo));
        }
    }
}
