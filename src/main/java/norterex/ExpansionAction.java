package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Mouse handling of collapsed commits in the graph table: over the node of an entry with collapsed commits next to it
 * (or expanded ones) the cursor becomes a hand, and a click there expands them (or collapses them again); onChange
 * runs after a change.
 */
final class ExpansionAction implements Listener {
    @NotNull
    private final TreeExpansionModel expansion;
    @NotNull
    private final Context context;
    @NotNull
    private final CursorState cursor;
    @NotNull
    private final Runnable onChange;
    @NotNull
    private final RepositoryContext tree;

    ExpansionAction(@NotNull TreeExpansionModel expansion, @NotNull Context context, @NotNull CursorState cursor, @NotNull Runnable onChange,
                    @NotNull RepositoryContext tree) {
        this.expansion = expansion;
        this.context = context;
        this.cursor = cursor;
        this.onChange = onChange;
        this.tree = tree;
    }

    @Override
    public void handleEvent(Event event) {
        final CommitEntry entry = entryAt(event);
        if (event.type == SWT.MouseMove) {
            cursor.set(entry != null);
            return;
        }
        if (event.type != SWT.MouseUp || event.button != 1 || entry == null) {
            return;
        }
        final boolean changed = expansion.canExpand(entry, context) ? expansion.collapseNode(entry) : expansion.expandNode(entry);
        if (changed) {
            onChange.run();
        }
    }

    /** The entry whose node is under the mouse, when it has collapsed or expanded commits next to it. */
    @Nullable
    private CommitEntry entryAt(@NotNull Event event) {
        final int row = tree.findRowAt(event.y);
        if (!(tree.getCommitAt(row) instanceof CommitEntry entry) || entry.getNode() == null) {
            return null;
        }
        if (tree.getLaneAt(row, event.x) != entry.getNode().getRow()) {
            return null;
        }
        return expansion.canExpand(entry, context) || !entry.allLinks().isEmpty() ? entry : null;
    }
}
