package norterex;

/** The ids of the changes view's diff commands, and the compare entries of its options menu. */
final class DiffCommands {
    static final Event2 NEXT_CHANGE = CompareActionSetup.NEXT_DIFF;
    static final Event2 PREVIOUS_CHANGE = CompareActionSetup.PREVIOUS_DIFF;
    static final Event2 REFINE_BLOCKS = CompareActionSetup.REFINE_BLOCKS;
    static final Event2 COMPARE_TOGGLE = CompareActionSetup.IGNORE_WHITESPACE;
    static final Event2 COMPARE_OPTIONS = CompareActionSetup.IGNORE_CASE;
    static final Event2 LEFT_BLOCK = Event2.of("changesView.copyLeftBlock");
    static final Event2 RIGHT_BLOCK = Event2.of("changesView.copyRightBlock");

    private DiffCommands() {
    }

    /** The compare options shared by the changes views: Ignore Whitespace and Ignore Case Changes. */
    static void registerMenuActions(Menu2 menu, MenuFactory factory, MenuContext context) {
        factory.register(COMPARE_TOGGLE, "Ignore Whitespace");
        factory.register(COMPARE_OPTIONS, "Ignore Case Changes");
        menu.addAction(COMPARE_TOGGLE, context, factory);
        menu.addAction(COMPARE_OPTIONS, context, factory);
    }
}
