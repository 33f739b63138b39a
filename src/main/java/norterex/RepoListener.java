package norterex;

import org.jetbrains.annotations.NotNull;

/** The history pane hears its repository's models: it is busy until a refresh has finished. */
final class RepoListener implements ModelListener {
    @NotNull private final HistoryPanel owner;

    RepoListener(@NotNull HistoryPanel owner) {
        this.owner = owner;
    }

    @Override
    public void notifyChanged(@NotNull RepoModel model, @NotNull Revelation revelation, boolean finished) {
        owner.busy = !finished;
        owner.refreshOptions();
    }
}
