/*
 * Registers the compare window's action ids with labels and shortcuts and places them in menus.
 * The build methods only add ids to a menu, while the install methods bind Action2 objects to
 * those ids on a KeymapTarget. The add helper registers an id only the first time any menu uses
 * it, so building a menu again keeps the first label and shortcut. The two toggles keep their
 * checked state inside the action and push it to the window on each run.
 */
package norterex;

import org.eclipse.swt.SWT;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The compare window's edit, move, view and conflict actions: their ids, their menu items and the actions bound to them. */
final class CompareActions {
    /**
     * Each id is shared by the menu item a build method adds and the action an install method
     * binds for it.
     */
    static final Event2 UNDO = Event2.of("edit-undo");
    static final Event2 REDO = Event2.of("edit-redo");
    static final Event2 CUT = Event2.of("edit-cut");
    static final Event2 COPY = Event2.of("edit-copy");
    static final Event2 PASTE = Event2.of("edit-paste");
    static final Event2 SAVE = Event2.of("file-save");
    static final Event2 MERGE = Event2.of("edit-take-both");
    static final Event2 NEXT_CONFLICT = Event2.of("goto-next-conflict");
    static final Event2 WORD_WRAP = Event2.of("view-word-wrap");
    static final Event2 LINE_NUMBERS = Event2.of("view-line-numbers");

    private CompareActions() {
    }

    static void buildEditItems(@NotNull Menu2 menu, @NotNull MenuFactory factory, @NotNull MenuContext context) {
        // SWT.MOD1 is the platform's primary modifier, Command on macOS and Ctrl elsewhere, so
        // Save is MOD1+S.
        add(menu, SAVE, "Save", SWT.MOD1, 's', context, factory);
        menu.addSeparator();
        add(menu, UNDO, "Undo", SWT.MOD1, 'z', context, factory);
        add(menu, REDO, "Redo", SWT.MOD1, 'y', context, factory);
        menu.addSeparator();
        add(menu, CUT, "Cut", SWT.MOD1, 'x', context, factory);
        add(menu, COPY, "Copy", SWT.MOD1, 'c', context, factory);
        add(menu, PASTE, "Paste", SWT.MOD1, 'v', context, factory);
    }

    /** Take Both Sides; with moveops also the selected lines of both sides, the left or the right ones first. */
    static void buildMoveItems(@NotNull Menu2 menu, boolean moveops, @NotNull MenuFactory factory, @NotNull MenuContext context) {
        // A key of 0 registers the entry without a shortcut.
        add(menu, MERGE, "Take Both Sides", 0, 0, context, factory);
        if (moveops) {
            add(menu, CompareActionSetup.TAKE_LEFT_RIGHT, "Take Left, Then Right", 0, 0, context, factory);
            add(menu, CompareActionSetup.TAKE_RIGHT_LEFT, "Take Right, Then Left", 0, 0, context, factory);
        }
    }

    static void buildViewItems(@NotNull Menu2 menu, @NotNull MenuFactory factory, @NotNull MenuContext context) {
        menu.addAction(WORD_WRAP, context, factory);
    }

    static void registerViewItemActions(@Nullable String category, @NotNull ActionRegistry registry) {
        // Only the label is registered here; the item comes from buildViewItems and the action
        // from installEditActions.
        registry.register(WORD_WRAP, "Wrap Lines").setCategory(category);
    }

    static void buildViewOptionItems(@NotNull Menu2 menu, @NotNull MenuFactory factory, @NotNull MenuContext context) {
        menu.addAction(LINE_NUMBERS, context, factory);
    }

    static void registerViewOptionActions(@Nullable String category, @NotNull ActionRegistry registry) {
        registry.register(LINE_NUMBERS, "Show Line Numbers").setCategory(category);
    }

    static void buildChangeNavigationItems(@NotNull Menu2 menu, @NotNull MenuFactory factory, @NotNull MenuContext context) {
        menu.addAction(NEXT_CONFLICT, context, factory);
    }

    static void registerChangeNavigationActions(@Nullable String category, @NotNull ActionRegistry registry) {
        // Next Conflict gets MOD1+F6 and the given category; the action itself is bound in
        // installMergeActions.
        registry.register(NEXT_CONFLICT, "Next Conflict").setCategory(category).setShortcut(SWT.MOD1, SWT.F6);
    }

    /**
     * Binds the edit actions of the window's focused pane; with moveops the two Take ... Then ... moves of the merge
     * pane's selected lines; Wrap Lines and Show Line Numbers over all panes.
     */
    static void installEditActions(@NotNull AbstractMergePanel window, boolean moveops, @NotNull ViewState workbench, @NotNull ErrorReporter errorReporter,
                                   @NotNull KeymapTarget target, @NotNull CompareContext context) {
        if (moveops) {
            target.register(CompareActionSetup.TAKE_LEFT_RIGHT, Action2.create("Take Left, Then Right", () -> {
                MergeAction.takeBoth(window, true);
                window.refreshAll();
            }), context);
            target.register(CompareActionSetup.TAKE_RIGHT_LEFT, Action2.create("Take Right, Then Left", () -> {
                MergeAction.takeBoth(window, false);
                window.refreshAll();
            }), context);
        }
        // Both toggles start unchecked, so their first run turns wrapping or line numbers on.
        target.register(WORD_WRAP, toggle("Wrap Lines", false, window::setWordWrap), context);
        target.register(LINE_NUMBERS, toggle("Show Line Numbers", false, shown -> {
            // All three panes get the same value, keeping their line numbers shown or hidden
            // together.
            for (TextPane pane : new TextPane[]{window.getLeftPane(), window.getMergePane(), window.getRightPane()}) {
                pane.setLinesVisible(shown);
            }
        }), context);
    }

    /** Binds the conflict actions: Next Conflict (the resolve action) beside the change steps. */
    static void installMergeActions(@NotNull AbstractMergePanel window, @NotNull CompareOptions comparison, boolean editable, @NotNull ErrorReporter errorReporter,
                                    @NotNull Action2 resolveMergeAction, @NotNull KeymapTarget target, @NotNull CompareContext context) {
        // The resolve action is enabled only when the merge is editable, and stays bound to Next
        // Conflict either way.
        resolveMergeAction.setEnabled(editable);
        target.register(NEXT_CONFLICT, resolveMergeAction, context);
    }

    @NotNull
    private static Action2 toggle(@NotNull String text, boolean initially, @NotNull java.util.function.Consumer<Boolean> apply) {
        final Action2 action = new Action2(text) {
            @Override
            protected void execute() {
                // The checked state flips before the callback runs, so the callback receives the
                // new value.
                setChecked(!isChecked());
                apply.accept(isChecked());
            }
        };
        action.setCheckable(true);
        action.setChecked(initially);
        return action;
    }

    private static void add(@NotNull Menu2 menu, @NotNull Event2 id, @NotNull String label, int modifiers, int key, @NotNull MenuContext context,
                            @NotNull MenuFactory factory) {
        // An id the factory already knows keeps its first label and shortcut; only the menu item
        // is added again.
        if (factory.find(id) == null) {
            final ActionRegistry.Entry entry = factory.register(id, label);
            if (key != 0) {
                entry.setShortcut(modifiers, key);
            }
        }
        menu.addAction(id, context, factory);
    }
}
