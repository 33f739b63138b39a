package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * The repository a tab's graph shows, as the drag and drop of its commits sees it (CommitDndHandler): the graph's rows, and a
 * commit moved or squashed on the current branch through the program's rebase (CommitRebaseActions).
 */
final class Repository2 {
    @NotNull
    private final RepositoryContext context;
    @NotNull
    private final StateProvider stateProvider;
    @NotNull
    private final CommitRebaseActions rebase;

    Repository2(@NotNull RepositoryContext context, @NotNull StateProvider stateProvider, @NotNull CommitRebaseActions rebase) {
        this.context = context;
        this.stateProvider = stateProvider;
        this.rebase = rebase;
    }

    @NotNull
    RepositoryContext getContext() {
        return context;
    }

    /** Whether a dropped commit can be squashed: the shown repository has a current branch (the rebase rewrites it). */
    boolean canSquash() {
        final RepoEvent event = stateProvider.getEvent();
        return event != null && event.getRepository().getBranch() != null;
    }

    /** Moves the commit above (or below) the target, or squashes it into the target, as a task of the shown repository. */
    void moveCommit(@NotNull CommitEntry source, @NotNull CommitEntry target, boolean insertBefore, boolean squash, @NotNull TaskLabel name) {
        final RepoEvent event = stateProvider.getEvent();
        if (event == null || source.getKey() == null || target.getKey() == null) {
            return;
        }
        rebase.moveCommit(event.getRepository(), source.getKey().toHexString(), target.getKey().toHexString(), insertBefore, squash,
                          name.toString());
    }
}
