package norterex;

import org.jetbrains.annotations.NotNull;

/** A model with the graph seeds it is to be loaded with, and how many more commits the graph is to be extended by. */
final class ModelSnapshot {
    final @NotNull RepoModel model;
    final @NotNull GraphSeeds seeds;
    final int pending;

    private ModelSnapshot(@NotNull RepoModel model, @NotNull GraphSeeds seeds, int pending) {
        this.model = model;
        this.seeds = seeds;
        this.pending = pending;
    }

    static @NotNull ModelSnapshot of(@NotNull RepoModel model, @NotNull GraphSeeds seeds) {
        return new ModelSnapshot(model, seeds, 0);
    }

    static @NotNull ModelSnapshot of(@NotNull RepoModel model, @NotNull GraphSeeds seeds, int pending) {
        return new ModelSnapshot(model, seeds, pending);
    }
}
