package norterex;

import org.jetbrains.annotations.NotNull;

/** The actions every action map starts with: the items of the main window's Changes menu. */
final class ActionMapDefaults {
    private ActionMapDefaults() {
    }

    static void fill(@NotNull ActionMap map) {
        // the same items MainMenuBuilder's Changes menu lists, in its order
        final Menu2 changes = new Menu2("Changes");
        final ActionRegistry labels = new ActionRegistry();
        final MenuContext none = id -> null;
        ChangesMenuItems.addCommitItems(changes, labels, none);
        ChangesMenuItems.addRevertItems(changes, labels, none);
        ChangesMenuItems.addFileItems(changes, labels, none);
        FileActions.addOpenItems(changes, labels, none);
        for (Event2 id : changes.getActionIds()) {
            map.add(id);
        }
    }
}
