/*
 * Binds each graph action id to its label: five moves between commits and the anchor commit, and
 * four commit colouring modes. The class holds no state and cannot be instantiated, so register is
 * its only use.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

import com.miratra.norterex.ActionIds;

/** Registers the labels of the graph's actions: moving through the commits and colouring them. */
final class GraphActions {
    private GraphActions() {
    }

    static void register(@NotNull ActionRegistry registry) {
        registry.register(ActionIds.gotoParentsCommit, "Go to Parent");
        registry.register(ActionIds.gotoChildrenCommit, "Go to Child");
        registry.register(ActionIds.revealPrevCommit, "Back");
        registry.register(ActionIds.revealHomeCommit, "Go to HEAD");
        registry.register(ActionIds.viewSetAnchorCommit, "Set Anchor Commit");
        // The four colouring modes get short labels.
        registry.register(ActionIds.logCommitsColoringDefault, "Default");
        registry.register(ActionIds.logCommitsColoringBranch, "By Branch");
        registry.register(ActionIds.logCommitsColoringMerge, "By Merge");
        registry.register(ActionIds.logCommitsColoringLegacy, "Legacy");
    }
}
