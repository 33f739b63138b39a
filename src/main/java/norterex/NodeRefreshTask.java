package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The progress of one load of a log view: its text becomes the view's loading label and goes on to the action; closing it
 * ends the load (the view's loading state goes when no load is left).
 */
final class NodeRefreshTask implements ClosableProgress {
    @NotNull
    private final CommitGraphController owner;
    @NotNull
    private final CommitNode node;
    @NotNull
    private final Action3 action;

    NodeRefreshTask(@NotNull CommitGraphController owner, @NotNull CommitNode node, @NotNull Action3 action) {
        this.owner = owner;
        this.node = node;
        this.action = action;
    }

    @Override
    public void setProgress(long current, long max) {
        action.setProgress(current, max);
    }

    @Override
    public void setText(@Nullable String text) {
        synchronized (node) {
            node.label = text;
        }
        // nothing goes to a view that is closed (its display may be gone)
        if (!owner.isDisposed()) {
            Cleanup.asyncExec(owner::resetRefreshTimer, owner);
        }
        action.setText(text);
    }

    @Override
    public void close() {
        if (!owner.isDisposed()) {
            owner.removePendingTask(node);
        }
    }
}
