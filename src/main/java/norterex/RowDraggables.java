/*
 * Builds the objects dragged from a graph row at horizontal position x. Each ref label of the
 * commit's node that lies under x is dragged as its ref paired with that label's image provider.
 * When no label is hit, the commit entry itself is dragged with a default image.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/** Drags the ref label under the mouse (its BranchRef2, with the label's drawer), else the commit row itself. */
final class RowDraggables implements DraggableFactory {
    @NotNull
    @Override
    public List createDraggableObjects(@NotNull Object row, int x) {
        final List result = new ArrayList();
        if (!(row instanceof CommitEntry entry)) {
            return result;
        }
        final CommitLabelPainter node = entry.getNode();
        if (node != null) {
            // itemsAt(x) gives the painted items under the mouse, and only those owned by a branch
            // label count.
            for (AbstractImageProvider provider : (List<AbstractImageProvider>) node.itemsAt(x)) {
                if (provider.getOwner() instanceof BranchChangeInfo label) {
                    result.add(new ChangeBatch(label.getRef(), provider));
                }
            }
        }
        // This fallback also covers a row whose entry has no node.
        if (result.isEmpty()) {
            result.add(new ChangeBatch(entry, new DefaultImageProvider(entry)));
        }
        return result;
    }
}
