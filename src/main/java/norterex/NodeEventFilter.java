/*
 * Follows which row lies under the mouse in a tree control and reports hover through a
 * NodeHoverListener built with the given handler. The listener is refreshed on mouse move and
 * exit, tree changes, selection changes and vertical scrolling, since each can change the row
 * under a still pointer. isSameEntry compares two row entries by context, validity, ref identity
 * and drawer class and owner.
 */
package norterex;

import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Scrollable;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class NodeEventFilter {
    final RepositoryContext tree;
    @NotNull
    final Set gateway;

    public static void install(@NotNull RepositoryContext tree, Set filter, @NotNull Consumer handler) {
        new NodeEventFilter(tree, filter, handler);
    }

    private NodeEventFilter(@NotNull RepositoryContext tree, @NotNull Set filter, @NotNull Consumer handler) {
        this.tree = tree;
        this.gateway = filter;
        NodeHoverListener listener = new NodeHoverListener(this, handler);
        tree.addListener(SWT.MouseMove, listener);
        tree.addListener(SWT.MouseExit, listener);
        tree.addTreeChangeListener(() -> {
            listener.refreshHover();
        });
        tree.addSelectionListener(() -> {
            listener.refreshHover();
        });
        ((Scrollable) tree.getControl()).getVerticalBar().addListener(SWT.Selection, event -> listener.refreshHover());
    }

    @Nullable
    final Object getNodeAt(Event event) {
        GraphHit result = this.tree.getHit(event.x, event.y);
        // The hit's row may be null when no row is under the point.
        return result.row;
    }

    private static boolean isAllowed(@Nullable GraphRowItem u, @NotNull Set filter) {
        return u == null ? false : filter.contains(u);
    }

    static boolean isSameEntry(@Nullable RowInfo zt1, @Nullable RowInfo zt2) {
        // The same reference, including both null, counts as equal; exactly one null counts as
        // different.
        if (zt1 == zt2) {
            return true;
        } else if (zt1 != null && zt2 != null) {
            return !Objects.equals(zt1.getContext(), zt2.getContext()) ? false : (zt1.isValid() != zt2.isValid() ? false : (!isSameKind(zt1, zt2) ? false : isSameValue(zt1.getDrawer(), zt2.getDrawer())));
        } else {
            return false;
        }
    }

    private static boolean isSameKind(@NotNull RowInfo zt1, @NotNull RowInfo zt2) {
        // Two ref entries match only if they hold the identical ref object; a ref entry never
        // matches a non-ref entry.
        if (zt1 instanceof RefRowInfo && zt2 instanceof RefRowInfo) {
            RefRowInfo refEntry1 = (RefRowInfo)zt1;
            RefRowInfo refEntry2 = (RefRowInfo)zt2;
            return refEntry1.getRef() == refEntry2.getRef();
        } else {
            return !(zt1 instanceof RefRowInfo) && !(zt2 instanceof RefRowInfo);
        }
    }

    private static boolean isSameValue(@Nullable AbstractImageProvider yq1, @Nullable AbstractImageProvider yq2) {
        if (yq1 == yq2) {
            return true;
        } else if (yq1 != null && yq2 != null) {
            // Drawers match only with the exact same runtime class and equal owners, so a subclass
            // instance never matches its parent class.
            return yq1.getClass() != yq2.getClass() ? false : Objects.equals(yq1.getOwner(), yq2.getOwner());
        } else {
            return false;
        }
    }
}
