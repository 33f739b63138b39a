/*
 * Text search over a tree's rows that selects the first row the matcher accepts, starting near the
 * current selection and wrapping around. dir sets the start and step. The loop tests each row at
 * most once, so a full cycle with no match returns false.
 */
package norterex;

import java.util.List;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;

public final class NodeSearch extends AbstractSearch {
    private final RepositoryContext tree;
    private final NodeMatcher matcher;

    public static NodeSearch create(@NotNull RepositoryContext tree, @NotNull NodeMatcher matcher) {
        return new NodeSearch(tree, matcher);
    }

    private NodeSearch(@NotNull RepositoryContext tree, @NotNull NodeMatcher matcher) {
        super(tree.getControl());
        this.tree = tree;
        this.matcher = matcher;
    }

    @Override
    protected boolean selectMatch(@NotNull String text, int dir) {
        List<Collectable> nodes = tree.getRows();
        int numNodes = nodes.size();
        if (numNodes == 0) {
            return false;
        }
        Collectable selItem = (Collectable) tree.getSelectedNode();
        // A missing or unlisted selection gives indexOf -1, which becomes 0.
        int sel = Math.max(nodes.indexOf(selItem), 0);
        // -2 searches forward from the first node, 2 backward from the last node
        if (dir == -2) {
            sel = 0;
            dir = 1;
        } else if (dir == -1) {
            sel = wrapIndex(sel - 1, numNodes);
        } else if (dir == 0) {
            dir = 1;
        } else if (dir == 1) {
            sel = wrapIndex(sel + 1, numNodes);
        } else if (dir == 2) {
            sel = numNodes - 1;
            dir = -1;
        } else {
            throw new BootstrapException("unexpected " + dir);
        }
        Predicate<String> prefix = Patterns.DEFAULT.createPattern(text);
        for (int i = 0; i < numNodes; ++i) {
            Collectable nodeItem = nodes.get(sel);
            if (nodeItem != null && this.matcher.matches(nodeItem, prefix)) {
                this.tree.setSelection(true, List.of(nodeItem));
                return true;
            }
            sel = wrapIndex(sel + dir, numNodes);
        }
        return false;
    }
}
