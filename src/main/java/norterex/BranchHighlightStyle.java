/*
 * Decides how commit-graph nodes and edges are painted while a set of commits is highlighted. A
 * FilterSets, fixed at construction, holds the highlighted root commit ids, the allowed directed
 * node pairs and the member nodes. paintEdges, getBackgroundStyle and getHighlightColor each test
 * a node against those sets. Depending on the result they use the style from resolveStyle, a
 * fallback color, the inactive color, or the style from one of the two suppliers. Subclasses pass
 * in the filter sets and suppliers and may override resolveStyle to vary the style per commit.
 */
package norterex;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import org.eclipse.swt.graphics.Color;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class BranchHighlightStyle extends AbstractGraphStyle2 {
    private final FilterSets filters;
    /**
     * When true, paintEdges returns at the first node whose pair with the edge target is missing
     * from filters.pairs, so the selected style at level 10 stays in effect.
     */
    private final boolean stopOnMismatch;
    /**
     * Read only by getBackgroundStyle for root commits; the parameter of the same name in
     * getHighlightColor is separate and is only handed to super.
     */
    private final boolean useFallback;
    @NotNull
    private final Supplier selectedStyleSupplier;
    @NotNull
    private final Supplier defaultStyleSupplier;

    /**
     * Each collection is copied with Set.copyOf, so later changes to the caller's collections do
     * not reach the filter; duplicates collapse and a null element throws NullPointerException.
     */
    @NotNull
    protected static FilterSets createFilters(@NotNull Collection roots,
                                              @NotNull Collection pairs, @NotNull Collection nodes) {
        if (roots == null) {
            reportNull(0);
        }
        if (pairs == null) {
            reportNull(1);
        }
        if (nodes == null) {
            reportNull(2);
        }
        return new FilterSets(Set.copyOf(roots), Set.copyOf(pairs), Set.copyOf(nodes));
    }

    /**
     * All null checks run before super, so a null argument fails with IllegalArgumentException
     * before the base class is initialised.
     */
    protected BranchHighlightStyle(boolean stopOnMismatch, @NotNull FilterSets filters, @NotNull RefColorProvider graphContext, @NotNull ColorLookup colorLookup, boolean useFallback, @NotNull Supplier selectedStyleSupplier, @NotNull Supplier defaultStyleSupplier) {
        if (filters == null) {
            reportNull(3);
        }
        if (graphContext == null) {
            reportNull(4);
        }
        if (colorLookup == null) {
            reportNull(5);
        }
        if (selectedStyleSupplier == null) {
            reportNull(6);
        }
        if (defaultStyleSupplier == null) {
            reportNull(7);
        }
        super(graphContext, colorLookup);
        this.stopOnMismatch = stopOnMismatch;
        this.filters = filters;
        this.useFallback = useFallback;
        this.selectedStyleSupplier = selectedStyleSupplier;
        this.defaultStyleSupplier = defaultStyleSupplier;
    }

    /**
     * First sets the selected style at level 10, then checks every node paired with the edge's
     * target against filters.pairs. The style kept is resolveStyle of the last matching node, and
     * only when at least one node matched does it switch to that style at level 0. Example: nodes
     * [a, b] with only (b, target) allowed and stopOnMismatch false ends with b's style at level
     * 0; with stopOnMismatch true it returns at a and keeps the selected style at level 10.
     */
    @Override
    public final void drawRows(GraphEdge edge, List nodes, boolean special, EdgeStyle canvas) {
        canvas.setStyle((CommitList)this.selectedStyleSupplier.get());
        canvas.setLane(10);
        CommitList style;
        style = null;
        Iterator iterator = nodes.iterator();
        while (iterator.hasNext()) {
            CommitLabelPainter node = (CommitLabelPainter)iterator.next();
            // NodePair compares both ends by identity, so only the same painter objects used when
            // the pairs were built will match.
            if (!this.filters.pairs.contains(new NodePair(node, (CommitLabelPainter)edge.getTo()))) {
                if (this.stopOnMismatch) return;
                continue;
            }
            style = this.resolveStyle((CommitEntry)node.getCommit(), this.colors);
        }
        if (style == null) return;
        canvas.setStyle(style);
        canvas.setLane(0);
    }

    /**
     * Checks run in a fixed order: root commit id first, then membership in filters.nodes, then
     * the default supplier. A commit with a null id skips the root test. With useFallback set, a
     * root gets a one-color list from the fallback color instead of resolveStyle.
     */
    @Override
    @NotNull
    public final CommitList getDefaultNodeStyle(@NotNull CommitLabelPainter node) {
        if (node == null) {
            reportNull(8);
        }
        CommitEntry ctx = (CommitEntry)node.getCommit();
        CommitId id = ctx.getCommitId();
        if (id != null && this.filters.roots.contains(id)) {
            if (this.useFallback) {
                CommitList commitList = this.colors.getFallbackStyle();
                if (commitList == null) {
                    reportNull(9);
                }
                return commitList;
            }
            CommitList commitList = this.resolveStyle(ctx, this.colors);
            if (commitList == null) {
                reportNull(10);
            }
            return commitList;
        }
        if (this.filters.nodes.contains(node)) {
            CommitList commitList = this.resolveStyle(ctx, this.colors);
            if (commitList == null) {
                reportNull(11);
            }
            return commitList;
        }
        CommitList commitList = (CommitList)this.defaultStyleSupplier.get();
        if (commitList == null) {
            reportNull(12);
        }
        return commitList;
    }

    /**
     * Commits with no id and root commits keep the inherited color. Any other node outside
     * filters.nodes is dimmed to the inactive color, and member nodes fall through to the
     * inherited color.
     */
    @Override
    @Nullable
    public Color getHighlightColor(@NotNull CommitLabelPainter node, boolean useFallback) {
        if (node == null) {
            reportNull(13);
        }
        CommitId id = ((CommitEntry)node.getCommit()).getCommitId();
        if (id == null || this.filters.roots.contains(id)) return super.getHighlightColor(node, useFallback);
        if (!this.filters.nodes.contains(node)) return this.colors.getInactiveColor();
        return super.getHighlightColor(node, useFallback);
    }

    /**
     * The default ignores the entry and returns the scheme's primary style, so every matching node
     * gets the same style unless a subclass overrides this.
     */
    @NotNull
    protected CommitList resolveStyle(@NotNull CommitEntry commitEntry, @NotNull GraphColorScheme colorScheme) {
        if (commitEntry == null) {
            reportNull(14);
        }
        if (colorScheme == null) {
            reportNull(15);
        }
        CommitList commitList = colorScheme.getPrimaryStyle();
        if (commitList == null) {
            reportNull(16);
        }
        return commitList;
    }

    /**
     * Indexes 9–12 and 16 are null return values; they raise IllegalStateException with a template
     * that has no placeholder. Every other index is a null parameter and raises
     * IllegalArgumentException naming its 0-based position. For example, index 5 (colorLookup)
     * gives "Argument 3 ...".
     */
    private static void reportNull(int index) {
        String template;
        switch (index) {
            default: {
                template = "Argument %s for @NotNull parameter must not be null";
                break;
            }
            case 9: 
            case 10: 
            case 11: 
            case 12: 
            case 16: {
                template = "@NotNull method must not return null";
                break;
            }
        }
        // The starting value is always replaced: 0 for the return-value indexes and 1 for the
        // rest, so the array size matches the placeholders in the template.
        int argCount = index;
        switch (index) {
            default: {
                argCount = 1;
                break;
            }
            case 9: 
            case 10: 
            case 11: 
            case 12: 
            case 16: {
                argCount = 0;
            }
        }
        Object[] args = new Object[argCount];
        switch (index) {
            default: {
                args[0] = "0";
                break;
            }
            case 9: 
            case 10: 
            case 11: 
            case 12: 
            case 16: {
                break;
            }
            case 1: 
            case 3: 
            case 15: {
                args[0] = "1";
                break;
            }
            case 2: 
            case 4: {
                args[0] = "2";
                break;
            }
            case 5: {
                args[0] = "3";
                break;
            }
            case 6: {
                args[0] = "5";
                break;
            }
            case 7: {
                args[0] = "6";
            }
        }
        String message = String.format(template, args);
        RuntimeException exception = null;
        switch (index) {
            default: {
                exception = new IllegalArgumentException(message);
                break;
            }
            case 9: 
            case 10: 
            case 11: 
            case 12: 
            case 16: {
                exception = new IllegalStateException(message);
            }
        }
        throw exception;
    }
}
