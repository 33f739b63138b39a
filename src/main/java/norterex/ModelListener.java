package norterex;

import org.jetbrains.annotations.NotNull;

/** Hears each new model of a ModelRepository, in the UI thread. */
interface ModelListener {
    void notifyChanged(@NotNull RepoModel model, @NotNull Revelation revelation, boolean finished);
}
