package norterex;

import org.jetbrains.annotations.NotNull;

/** Where a tab finds the repository it shows. */
@FunctionalInterface
interface RepoContext {
    @NotNull
    RepositoryView getRepository();
}
