/*
 * Holds the command ids of the changes view and adds their menu entries. Each register method
 * first gives every id its label, and sometimes a shortcut, through the factory, then adds the
 * same ids to the menu in a fixed order with the given context. There are three groups: block
 * commands, navigation, and moved-block detection.
 */
package norterex;

/** The ids of the changes view's block commands and their menu entries. */
final class ChangeBlockActions {
    static final Event2 FORCE_COMPARE = Event2.of("changesView.forceCompare");
    static final Event2 DISPLAY_OPTIONS = Event2.of("changesView.displayOptions");
    static final Event2 SESSION_OPTIONS = Event2.of("changesView.sessionOptions");
    static final Event2 NAVIGATE = Event2.of("changesView.findSelection");
    static final Event2 NAVIGATE_PREVIOUS = Event2.of("changesView.findPrevious");
    static final Event2 NAVIGATE_NEXT = Event2.of("changesView.findNext");
    static final Event2 COMPACT_COMMAND = Event2.of("changesView.expandAll");

    private ChangeBlockActions() {
    }

    /**
     * Adds three entries in this order: Force Compare, Show All Lines (the expandAll id), and Tab
     * Width... (the DISPLAY_OPTIONS id).
     */
    static void registerBlockActions(Menu2 menu, MenuFactory factory, MenuContext context) {
        factory.register(FORCE_COMPARE, "Force Compare");
        factory.register(COMPACT_COMMAND, "Show All Lines");
        factory.register(DISPLAY_OPTIONS, "Tab Width...");
        menu.addAction(FORCE_COMPARE, context, factory);
        menu.addAction(COMPACT_COMMAND, context, factory);
        menu.addAction(DISPLAY_OPTIONS, context, factory);
    }

    /** Find Selection, then Find Previous / Find Next; withSeparator puts a separator before them. */
    static void registerNavigation(Menu2 menu, boolean withSeparator, MenuFactory factory, MenuContext context) {
        // The shortcuts are the primary modifier with 'e', Shift+F3 for previous, and F3 without a
        // modifier (0) for next.
        factory.register(NAVIGATE, "Find Selection").setShortcut(KeyModifiers.PRIMARY, 'e');
        factory.register(NAVIGATE_PREVIOUS, "Find Previous").setShortcut(org.eclipse.swt.SWT.SHIFT, org.eclipse.swt.SWT.F3);
        factory.register(NAVIGATE_NEXT, "Find Next").setShortcut(0, org.eclipse.swt.SWT.F3);
        // The separator comes before all three navigation entries, so it sets them apart from
        // whatever the menu already holds.
        if (withSeparator) {
            menu.addSeparator();
        }
        menu.addAction(NAVIGATE, context, factory);
        menu.addAction(NAVIGATE_PREVIOUS, context, factory);
        menu.addAction(NAVIGATE_NEXT, context, factory);
    }

    /**
     * A single entry, Detect Moved Blocks, under the SESSION_OPTIONS id.
     */
    static void registerMoveActions(Menu2 menu, MenuFactory factory, MenuContext context) {
        factory.register(SESSION_OPTIONS, "Detect Moved Blocks");
        menu.addAction(SESSION_OPTIONS, context, factory);
    }
}
