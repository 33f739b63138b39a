/*
 * Highlight style for the branches reachable from a chosen list of commits. It builds its
 * FilterSets in one pass over the graph layout. Entries accepted by a NodeMatcher over the chosen
 * roots become member nodes, and each such node's matching children form allowed directed pairs.
 * The selected and default styles both come from the secondary style of a new GraphColorScheme.
 * stopOnMismatch is false, so paintEdges skips non-member pairs instead of stopping at them.
 */
package norterex;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SelectedBranchStyle extends BranchHighlightStyle {
    public SelectedBranchStyle(@Nullable GraphModel graphLayout, @NotNull List list, @NotNull GraphRefColors graphRefColors, @NotNull ColorLookup colorLookup, boolean useFallback) {
        if (list == null) {
            reportNull(0);
        }
        if (graphRefColors == null) {
            reportNull(1);
        }
        if (colorLookup == null) {
            reportNull(2);
        }
        // Each supplier creates a new GraphColorScheme every time it is called, so every edge
        // paint or default background lookup builds one.
        super(false, SelectedBranchStyle.buildFilters(graphLayout, list), graphRefColors, colorLookup, useFallback, () -> new GraphColorScheme(colorLookup).getSecondaryStyle(), () -> new GraphColorScheme(colorLookup).getSecondaryStyle());
    }

    /**
     * Without a layout only the root ids are known. Pairs and nodes stay empty, so only the root
     * check in getBackgroundStyle can match, and every other node gets the default style.
     */
    @NotNull
    private static FilterSets buildFilters(@Nullable GraphModel graphLayout, @NotNull List list) {
        if (list == null) {
            reportNull(3);
        }
        HashSet<NodePair> pairs = new HashSet<NodePair>();
        HashSet<CommitLabelPainter> nodes = new HashSet<CommitLabelPainter>();
        if (graphLayout == null) {
            FilterSets filterSets = BranchHighlightStyle.createFilters(list, pairs, nodes);
            if (filterSets == null) {
                reportNull(4);
            }
            return filterSets;
        }
        // The matcher works on a set copy of the roots; the original list still goes to
        // createFilters, which removes duplicates itself.
        HashSet roots = new HashSet(list);
        ReachableFilter nodeMatcher = ReachableFilter.create(roots, graphLayout, true);
        Iterator iterator = graphLayout.getCommits().iterator();
        while (iterator.hasNext()) {
            CommitEntry entry = (CommitEntry)iterator.next();
            // entries without a commit id are always kept
            if (entry.getCommitId() != null && !nodeMatcher.accepts(entry)) continue;
            nodes.add(entry.getNode());
            Iterator iterator2 = entry.getNode().getConnectedNodes().iterator();
            while (iterator2.hasNext()) {
                CommitLabelPainter child = (CommitLabelPainter)iterator2.next();
                // Children of skipped entries are never visited, and a child must match on its own
                // before its pair is recorded.
                if (!nodeMatcher.accepts((CommitEntry)child.getContext())) continue;
                pairs.add(new NodePair(entry.getNode(), child));
            }
        }
        FilterSets filterSets = BranchHighlightStyle.createFilters(list, pairs, nodes);
        if (filterSets == null) {
            reportNull(5);
        }
        return filterSets;
    }

    /**
     * Indexes 4 and 5 are null results and raise IllegalStateException. The rest are parameters
     * named by position counting from 1 for the constructor, so index 0 (list) reports argument 1;
     * index 3, the list parameter of buildFilters, also reports 1.
     */
    private static void reportNull(int index) {
        String template;
        switch (index) {
            default: {
                template = "Argument %s for @NotNull parameter must not be null";
                break;
            }
            case 4: 
            case 5: {
                template = "@NotNull method must not return null";
                break;
            }
        }
        int argCount = index;
        switch (index) {
            default: {
                argCount = 1;
                break;
            }
            case 4: 
            case 5: {
                argCount = 0;
            }
        }
        Object[] args = new Object[argCount];
        switch (index) {
            default: {
                args[0] = "1";
                break;
            }
            case 1: {
                args[0] = "2";
                break;
            }
            case 2: {
                args[0] = "3";
                break;
            }
            case 4: 
            case 5: {
                break;
            }
        }
        String message = String.format(template, args);
        RuntimeException exception = null;
        switch (index) {
            default: {
                exception = new IllegalArgumentException(message);
                break;
            }
            case 4: 
            case 5: {
                exception = new IllegalStateException(message);
            }
        }
        throw exception;
    }
}
