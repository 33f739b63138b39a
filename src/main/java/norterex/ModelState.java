package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The current model snapshot and refresh target of a ModelRepository; callers synchronize on it. */
final class ModelState {
    private static final Logger log = LoggerFactory.getLogger("norterex.std.model.state");

    private @NotNull ModelSnapshot snapshot;
    private @NotNull RefreshTarget target;
    private int lastId;

    ModelState(@NotNull ModelSnapshot snapshot, @NotNull RefreshTarget target) {
        this.snapshot = snapshot;
        this.target = target;
        this.lastId = target.id;
    }

    @NotNull ModelSnapshot snapshot() {
        return snapshot;
    }

    @NotNull RepoModel model() {
        return snapshot.model;
    }

    @NotNull RefreshTarget target() {
        return target;
    }

    int nextId() {
        return ++lastId;
    }

    /** Moves to the given snapshot and target; a null one stays as it is. */
    void transition(@Nullable ModelSnapshot snapshot, @Nullable RefreshTarget target, @NotNull String reason) {
        if (snapshot != null) {
            this.snapshot = snapshot;
        }
        if (target != null) {
            this.target = target;
        }
        log.debug("transition (" + reason + "): " + this.snapshot.model + ", target " + this.target);
    }
}
