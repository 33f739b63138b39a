package norterex;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** What the tab's binder asks of its tab after a file operation: the model again, and the revision to reveal. */
final class RepoControlsCallback {
    @NotNull
    private final RepoControls owner;

    RepoControlsCallback(@NotNull RepoControls owner) {
        this.owner = owner;
    }

    /** The working tree's state again (the commits stay as they are). */
    void refresh() {
        Cleanup.asyncExec(() -> {
            if (!owner.disposed) {
                owner.refresh(true, Set.of(), RefreshScope.NONE);
            }
        });
    }

    /** The whole model again, the commits and CI states included. */
    void reload() {
        Cleanup.asyncExec(() -> {
            if (!owner.disposed) {
                owner.refreshSilently();
            }
        });
    }

    /** The whole model again, then the commit the revision names selected in the graph. */
    void reload(@Nullable RevisionRef revision) {
        reload();
        if (revision instanceof RevealRefTarget target) {
            Cleanup.asyncExec(() -> {
                if (!owner.disposed) {
                    owner.revealCommit(target.getCommit(), false);
                }
            });
        }
    }
}
