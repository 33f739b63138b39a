package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * A repository as a tree of work-tree entries: what its handlers work on (the entries given to it by path, its tool
 * commands, its tasks).
 */
final class RepositoryTree {
    /** The repository; its root is the work tree (null while none is opened). */
    @NotNull
    final RepositoryView repository;
    @NotNull
    final CommandRunner commandRunner;

    RepositoryTree(@NotNull RepositoryView repository, @NotNull CommandRunner commandRunner) {
        this.repository = repository;
        this.commandRunner = commandRunner;
    }
}
