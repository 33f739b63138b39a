package norterex;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/** Hears what happens to the repositories a notifier watches: loaded, changed in state, an event, an update of several. */
interface RepositoryStateListener {
    void onLoaded(@NotNull Set repositories);

    void onStateChanged(@NotNull Repository5 repository, boolean update);

    void onEvent(@NotNull RepoEvent event);

    void onUpdate(@NotNull Set repositories, @NotNull List events, @NotNull Set loaded);
}
