/*
 * Filters tree nodes by matching them against a RefMatcher built from the repository and settings.
 * A node is visible if it matches and either the matcher includes its children or it carries a ref
 * id; an inverted handler shows every node. Applying the handler to a node selects its ref id in
 * the matcher, or clears the node's selection when it has none.
 */
package norterex;

import com.miratra.norterex.AppContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class ReferenceFilterHandler extends HandlerBase {
    private final RefMatcher filter;
    private final boolean inverted;

    public ReferenceFilterHandler(@NotNull Repository3 repository, @NotNull AppContext settings, @NotNull TreeNode node, boolean inverted) {
        super(node);
        this.inverted = inverted;
        this.filter = new RefMatcher(repository, settings, false);
        this.init();
    }

    protected boolean matchesFilter(@NotNull TreeNode node) {
        return this.filter.matches(node);
    }

    protected boolean isVisible(@NotNull TreeNode node) {
        // An inverted handler shows every node, but accepts still requires a match.
        if (this.inverted) {
            return true;
        }
        boolean visible = this.matchesFilter(node);
        if (!visible) {
            return false;
        }
        // A matching node stays visible if the matcher includes its children or the node has a ref
        // id of its own.
        return this.filter.includesChildren(node) || this.findRefs(node) != null;
    }

    protected void applyFilter(@NotNull TreeNode node) {
        CommitId filterRef = this.findRefs(node);
        if (filterRef != null) {
            this.filter.select(filterRef, node);
        } else {
            this.filter.clearSelection(node);
        }
    }

    private @Nullable CommitId findRefs(@NotNull TreeNode node) {
        // Null when the node has no keyed data or that data has no ref id.
        Keyed refs = node.getKeyed(false);
        return refs != null ? refs.getRefId() : null;
    }

    @Override
    protected boolean accepts(@NotNull Item item) {
        return this.matchesFilter((TreeNode)item);
    }

    @Override
    protected boolean isVisible(@NotNull Object item) {
        return this.isVisible((TreeNode)item);
    }

    @Override
    protected void apply(@NotNull Object item) {
        this.applyFilter((TreeNode)item);
    }
}
