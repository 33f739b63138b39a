package norterex;

import org.jetbrains.annotations.Nullable;

/** What a refresh of a work tree found; no label or tree when the directory is no work tree any more. */
final class RefreshResult {
    final boolean cancelled;
    @Nullable
    final WorktreeTree tree;
    @Nullable
    final String label;
    final int stamp;

    RefreshResult(boolean cancelled, @Nullable WorktreeTree tree, @Nullable String label, int stamp) {
        this.cancelled = cancelled;
        this.tree = tree;
        this.label = label;
        this.stamp = stamp;
    }
}
