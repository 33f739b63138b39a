/*
 * Declares the command events of the compare window and wires them in three separate steps. Build
 * methods add events to menus and toolbars, register methods attach icons, categories and keyboard
 * shortcuts in an ActionRegistry, and install methods bind each event to the action that runs it.
 * Several steps call into CompareActions and AbstractWindow for shared edit, move, view and
 * full-screen items, so the order of items in a menu follows the order of these calls.
 * installActions is the binding entry point for a merge panel and calls installCompareActions
 * itself.
 */
package norterex;

import org.eclipse.swt.SWT;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CompareActionSetup {
    /**
     * The private layout, current-line and scrolling events are reachable only through the methods
     * of this class.
     */
    public static final Event2 TAKE_LEFT = Event2.of("edit-take-left");
    public static final Event2 TAKE_LEFT_RIGHT = Event2.of("edit-take-left-right");
    public static final Event2 TAKE_RIGHT = Event2.of("edit-take-right");
    public static final Event2 TAKE_RIGHT_LEFT = Event2.of("edit-take-right-left");
    public static final Event2 IGNORE_WHITESPACE = Event2.of("view-ignore-whitespaces");
    public static final Event2 REFINE_BLOCKS = Event2.of("view-refine-blocks");
    public static final Event2 IGNORE_CASE = Event2.of("edit-ignore-case-changes");
    private static final Event2 LAYOUT_LEFT_BESIDE_RIGHT = Event2.of("view-layout-left-beside-right");
    private static final Event2 LAYOUT_LEFT_OVER_RIGHT = Event2.of("view-layout-left-over-right");
    private static final Event2 SHOW_CURRENT_LINE = Event2.of("view-show-current-line-control");
    private static final Event2 SYNC_SCROLLING = Event2.of("view-synchronize-scrolling");
    public static final Event2 PREVIOUS_DIFF = Event2.of("goto-previous-diff");
    public static final Event2 NEXT_DIFF = Event2.of("goto-next-diff");

    /**
     * Builds edit items, then move items, then the take items, with a separator between each
     * group; moveops is passed through to the move items.
     */
    public static Menu2 buildEditMenu(String string, boolean moveops, MenuFactory factory, MenuContext context) {
        Menu2 result = new Menu2(string);
        CompareActions.buildEditItems(result, factory, context);
        result.addSeparator();
        CompareActions.buildMoveItems(result, moveops, factory, context);
        result.addSeparator();
        CompareActionSetup.buildTakeMenu(result, factory, context);
        return result;
    }

    public static void registerEditActions(@Nullable String string, ActionRegistry dictionary) {
        // Each take action gets two shortcuts: Alt with an arrow key, and Command or Ctrl with the
        // same arrow key; taking left uses the right arrow and taking right uses the left arrow.
        dictionary.register(TAKE_LEFT, ActionIcons.takeLeft()).setCategory(string).setShortcuts(SWT.ALT, SWT.ARROW_RIGHT, SWT.COMMAND | SWT.CTRL, SWT.ARROW_RIGHT);
        dictionary.register(TAKE_RIGHT, ActionIcons.takeRight()).setCategory(string).setShortcuts(SWT.ALT, SWT.ARROW_LEFT, SWT.COMMAND | SWT.CTRL, SWT.ARROW_LEFT);
    }

    public static void buildViewMenu(Menu2 menu, MenuFactory factory, MenuContext context) {
        // Group order: layout and current-line items, whitespace and case items, full-screen and
        // shared view items ending with synchronized scrolling, then shared view options.
        menu.addAction(LAYOUT_LEFT_BESIDE_RIGHT, context, factory);
        menu.addAction(LAYOUT_LEFT_OVER_RIGHT, context, factory);
        menu.addAction(SHOW_CURRENT_LINE, context, factory);
        menu.addSeparator();
        CompareActionSetup.buildWhitespaceMenu(menu, factory, context);
        menu.addSeparator();
        AbstractWindow.addFullScreenMenu(menu, factory, context);
        CompareActions.buildViewItems(menu, factory, context);
        menu.addAction(SYNC_SCROLLING, context, factory);
        menu.addSeparator();
        CompareActions.buildViewOptionItems(menu, factory, context);
    }

    public static void registerViewActions(@Nullable String string, ActionRegistry registry) {
        // The two layout actions and the current-line action share one modifier value and differ
        // only in their key code.
        registry.register(LAYOUT_LEFT_BESIDE_RIGHT, ActionIcons.layoutLeftBesideRight()).setCategory(string).setShortcut(393216, 49);
        registry.register(LAYOUT_LEFT_OVER_RIGHT, ActionIcons.layoutLeftOverRight()).setCategory(string).setShortcut(393216, 50);
        registry.register(SHOW_CURRENT_LINE, ActionIcons.showCurrentLine()).setCategory(string).setShortcut(393216, 48);
        CompareActionSetup.registerIgnoreActions(string, registry);
        AbstractWindow.addFullScreenMenuItem(registry);
        CompareActions.registerViewItemActions(string, registry);
        registry.register(SYNC_SCROLLING, ActionIcons.synchronizeScrolling()).setCategory(string);
        CompareActions.registerViewOptionActions(string, registry);
    }

    public static void buildWhitespaceMenu(Menu2 menu, MenuFactory factory, MenuContext context) {
        // Only the whitespace item gets a text toolbar button, and its icon argument is null.
        menu.addAction(IGNORE_WHITESPACE, context, factory).setToolbarButton(null, "Ignore WS", "Ignore irrelevant whitespace");
        menu.addAction(IGNORE_CASE, context, factory);
    }

    public static void registerCompareActions(@NotNull CompareController controller, @NotNull ViewSession session, @NotNull KeymapTarget target, @NotNull CompareContext context) {
        // Both toggles recompare through the controller; whitespace goes through ReplaceAction
        // with the session, while case goes through an ActionCallback tied to the session's
        // ignore-case option.
        Runnable ignoreWhitespace = () -> controller.recompare();
        target.register(IGNORE_WHITESPACE, new ReplaceAction(session, ignoreWhitespace), context);
        Runnable ignoreCase = () -> controller.recompare();
        target.register(IGNORE_CASE, new ActionCallback(session.getIgnoreCaseOption(), ignoreCase), context);
    }

    public static Menu2 buildNavigationMenu(String diffNavigation, MenuFactory menuFactory, MenuContext context) {
        Menu2 result = new Menu2(diffNavigation);
        CompareActionSetup.buildNavigationItems(result, menuFactory, context);
        result.addSeparator();
        CompareActions.buildChangeNavigationItems(result, menuFactory, context);
        return result;
    }

    public static void registerAllActions(String category, ActionRegistry registry) {
        CompareActionSetup.registerNavigationActions(category, registry);
        CompareActions.registerChangeNavigationActions(category, registry);
    }

    public static void buildNavigationItems(Menu2 menu2, MenuFactory menuFactory, MenuContext context) {
        menu2.addAction(PREVIOUS_DIFF, context, menuFactory).setToolbarButton(Icons.previousDiffIcon(), ActionIcons.previousDiffToolbarText(), ActionIcons.previousDiffToolbarTooltip());
        menu2.addAction(NEXT_DIFF, context, menuFactory).setToolbarButton(Icons.nextDiffIcon(), ActionIcons.nextDiffToolbarText(), ActionIcons.nextDiffToolbarTooltip());
    }

    public static void registerNavigationActions(@Nullable String string, ActionRegistry registry) {
        registry.register(PREVIOUS_DIFF, ActionIcons.previousDiff()).setCategory(string).setShortcut(SWT.SHIFT, SWT.F6);
        // Previous diff uses Shift with F6, and next diff uses F6 with no modifier.
        registry.register(NEXT_DIFF, ActionIcons.nextDiff()).setCategory(string).setShortcut(0, SWT.F6);
    }

    /**
     * Removes only the two diff navigation events; change navigation entries from CompareActions
     * stay in the map.
     */
    public static void clearNavigationActions(ActionMap map) {
        map.remove(PREVIOUS_DIFF);
        map.remove(NEXT_DIFF);
    }

    public static void installActions(@NotNull AbstractMergePanel window, @NotNull CompareProvider provider, @NotNull ViewState workbench, @NotNull ErrorReporter errorReporter, @NotNull ActionBinder target, @NotNull ConfigStore store) {
        // Standard edit events are bound first, then the take actions with true for left and false
        // for right, then compare, layout and view actions, shared edit actions, and finally save
        // and diff navigation.
        target.put(CompareActions.UNDO, new ActionFactory1(window));
        target.put(CompareActions.REDO, new ActionFactory2(window));
        target.put(CompareActions.CUT, new ActionFactory3(window));
        target.put(CompareActions.COPY, new ActionFactory4(window));
        target.put(CompareActions.PASTE, new ActionFactory5(window));
        target.put(TAKE_LEFT, new TakeSideAction(window, true));
        target.put(TAKE_RIGHT, new TakeSideAction(window, false));
        // The session is obtained as provider.get() cast to ViewSession; the same cast is repeated
        // for synchronized scrolling and in installCompareActions.
        CompareActionSetup.registerCompareActions(window, (ViewSession) provider.get(), target.getKeymapTarget(), target.getCompareContext());
        target.put(LAYOUT_LEFT_BESIDE_RIGHT, LayoutAction.leftBesideRight(window));
        target.put(LAYOUT_LEFT_OVER_RIGHT, LayoutAction.leftOverRight(window));
        target.put(SHOW_CURRENT_LINE, new ShowLineAction(window, store, "compare.showCurrentLine", true));
        // Synchronized scrolling is bound to the session's sync-scrolling option through
        // IgnoreWhitespaceAction.
        target.put(SYNC_SCROLLING, new IgnoreWhitespaceAction(window, ((ViewSession) provider.get()).getSyncScrollingOption()));
        CompareActionSetup.installCompareActions(window, provider, errorReporter, target.getKeymapTarget(), target.getCompareContext());
        CompareActions.installEditActions(window, true, workbench, errorReporter, target.getKeymapTarget(), target.getCompareContext());
        target.put(CompareActions.SAVE, new ActionFactory6(window, errorReporter));
        target.put(PREVIOUS_DIFF, NavigateAction.previous(window));
        target.put(NEXT_DIFF, NavigateAction.next(window));
    }

    public static void installCompareActions(@NotNull AbstractMergePanel window, @NotNull CompareProvider provider, @NotNull ErrorReporter errorReporter, KeymapTarget target, CompareContext context) {
        // A merge action is built from the session's compare options and the panel, with
        // errorReporter, and handed to CompareActions together with those options; the MERGE event
        // is then bound to a separate action made from the provider.
        Action2 resolveMergeAction = MergeAction.create(new MergeSource(((ViewSession) provider.get()).getCompareOptions(), window), new MergeListener((ViewSession) provider.get(), window), errorReporter);
        CompareActions.installMergeActions(window, ((ViewSession) provider.get()).getCompareOptions(), true, errorReporter, resolveMergeAction, target, context);
        target.register(CompareActions.MERGE, MergeAction.createFor(provider), context);
    }

    private static void buildTakeMenu(Menu2 menu2, MenuFactory menuFactory, MenuContext context) {
        menu2.addAction(TAKE_LEFT, context, menuFactory).setToolbarButton(Icons.takeLeftIcon(), ActionIcons.takeLeftToolbarText(), ActionIcons.takeLeftToolbarTooltip());
        menu2.addAction(TAKE_RIGHT, context, menuFactory).setToolbarButton(Icons.takeRightIcon(), ActionIcons.takeRightToolbarText(), ActionIcons.takeRightToolbarTooltip());
    }

    private static void registerIgnoreActions(@Nullable String string, ActionRegistry registry) {
        registry.register(IGNORE_WHITESPACE, WhitespaceActionFactory.ignoreWhitespace()).setCategory(string);
        registry.register(IGNORE_CASE, WhitespaceActionFactory.ignoreCaseChanges()).setCategory(string);
    }
}
