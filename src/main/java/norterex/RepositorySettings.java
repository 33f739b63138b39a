package norterex;

import org.jetbrains.annotations.NotNull;

/** Where the branch details read commits from (its caller hands `() -> repo`). */
interface RepositorySettings {
    @NotNull
    Repository6 getRepository();
}
