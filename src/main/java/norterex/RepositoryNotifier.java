package norterex;

import org.jetbrains.annotations.NotNull;

/** Tells its listeners what happens to the repositories it watches. */
interface RepositoryNotifier {
    void addListener(@NotNull RepositoryStateListener listener);

    void removeListener(@NotNull RepositoryStateListener listener);
}
