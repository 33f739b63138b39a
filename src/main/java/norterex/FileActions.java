/*
 * Adds five actions in a fixed order (open, editFile, showChanges, compareWithWorkingTree,
 * saveAs), all bound to the same menu context and factory.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

import com.miratra.norterex.ActionIds;

/** The menu items that open the selected file or show its changes. */
final class FileActions {
    private FileActions() {
    }

    static void addOpenItems(@NotNull Menu2 menu, @NotNull MenuFactory factory, @NotNull MenuContext context) {
        menu.addAction(ActionIds.open, context, factory);
        menu.addAction(ActionIds.editFile, context, factory);
        menu.addAction(ActionIds.showChanges, context, factory);
        menu.addAction(ActionIds.compareWithWorkingTree, context, factory);
        menu.addAction(ActionIds.saveAs, context, factory);
    }
}
