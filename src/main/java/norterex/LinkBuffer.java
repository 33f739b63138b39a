/*
 * Keeps nodes in the order attach adds them, so previousOf and nextOf find a node's neighbours by
 * its position in that list. clear detaches every node from its owner before emptying the list.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The nodes of one side of an inner-line diff, in the order they were made. */
public abstract class LinkBuffer {
    private final List<TreeNode> nodes = new ArrayList<>();

    final void attach(@NotNull TreeNode node) {
        nodes.add(node);
    }

    @Nullable
    final TreeNode previousOf(@NotNull TreeNode node) {
        // A node not in the list gives -1, which index > 0 turns into null just as for the first
        // node.
        int index = nodes.indexOf(node);
        return index > 0 ? nodes.get(index - 1) : null;
    }

    @Nullable
    final TreeNode nextOf(@NotNull TreeNode node) {
        int index = nodes.indexOf(node);
        return index >= 0 && index + 1 < nodes.size() ? nodes.get(index + 1) : null;
    }

    public final void clear() {
        for (TreeNode node : nodes) {
            node.clearOwner();
        }
        nodes.clear();
    }
}
