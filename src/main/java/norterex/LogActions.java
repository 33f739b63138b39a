/*
 * Gives each log-view action id its display label with one registry call per id, covering commit
 * order, graph extent, ref inclusion and the working-tree row.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

import com.miratra.norterex.ActionIds;

/** Registers the labels of the log view's actions: the commit order, how much of the graph shows, which refs count. */
final class LogActions {
    private LogActions() {
    }

    static void register(@NotNull ActionRegistry registry) {
        // The commit order choices are to keep the order, or to put first parents before or after
        // merge parents.
        registry.register(ActionIds.sortCommitsAsIs, "As Is");
        registry.register(ActionIds.sortCommitsFirstParentsBeforeMergeParents, "First Parents before Merge Parents");
        registry.register(ActionIds.sortCommitsMergeParentsBeforeFirstParents, "Merge Parents before First Parents");
        // How much of the graph shows: all of it, first parents compacted, or first parents only.
        registry.register(ActionIds.logShowFullGraph, "Full Graph");
        registry.register(ActionIds.logCompactFirstParents, "Compact First Parents");
        registry.register(ActionIds.logShowOnlyFirstParents, "Only First Parents");
        registry.register(ActionIds.logTopoFiltering, "Topological Filtering");
        registry.register(ActionIds.includeTrackedRemoteBranches, "Include Tracked Remote Branches");
        registry.register(ActionIds.logWorkingTreeIndexPermanent, "Always Show Working Tree and Index");
    }
}
