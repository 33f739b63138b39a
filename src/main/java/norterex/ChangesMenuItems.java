/*
 * Adds groups of working-tree actions to a menu. Each method appends its fixed action ids in the
 * order of its calls, passing the same context and factory each time. The caller decides which
 * groups go in and in what order.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

import com.miratra.norterex.ActionIds;

/** The working-tree items of the menus: what the files view shows, and committing, reverting and file operations. */
final class ChangesMenuItems {
    private ChangesMenuItems() {
    }

    /**
     * The eight view options, added in the order of these calls: unversioned, ignored, unchanged,
     * assumed unchanged, skipped, submodules, recursive, and separate working tree and index.
     */
    static void addViewItems(@NotNull Menu2 menu, @NotNull MenuFactory factory, @NotNull MenuContext context) {
        menu.addAction(ActionIds.viewUnversioned, context, factory);
        menu.addAction(ActionIds.viewIgnored, context, factory);
        menu.addAction(ActionIds.viewUnchanged, context, factory);
        menu.addAction(ActionIds.viewUnchangedAssumed, context, factory);
        menu.addAction(ActionIds.viewSkipped, context, factory);
        menu.addAction(ActionIds.viewFromSubmodules, context, factory);
        menu.addAction(ActionIds.viewRecursive, context, factory);
        menu.addAction(ActionIds.viewSeparateWtAndIndex, context, factory);
    }

    /**
     * Committing and the index, added as commit, then stage, then unstage.
     */
    static void addCommitItems(@NotNull Menu2 menu, @NotNull MenuFactory factory, @NotNull MenuContext context) {
        menu.addAction(ActionIds.commit, context, factory);
        menu.addAction(ActionIds.stage, context, factory);
        menu.addAction(ActionIds.unstage, context, factory);
    }

    /**
     * Discarding working-tree changes, then undoing the last commit.
     */
    static void addRevertItems(@NotNull Menu2 menu, @NotNull MenuFactory factory, @NotNull MenuContext context) {
        menu.addAction(ActionIds.discard, context, factory);
        menu.addAction(ActionIds.undoLastCommit, context, factory);
    }

    /**
     * File operations; remove and delete are separate ids and are added one after the other,
     * before rename and ignore.
     */
    static void addFileItems(@NotNull Menu2 menu, @NotNull MenuFactory factory, @NotNull MenuContext context) {
        menu.addAction(ActionIds.remove, context, factory);
        menu.addAction(ActionIds.delete, context, factory);
        menu.addAction(ActionIds.rename, context, factory);
        menu.addAction(ActionIds.ignore, context, factory);
    }
}
