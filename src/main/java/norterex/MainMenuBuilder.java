/*
 * Builds the application's menu bar model and action registry once, in the constructor, and then
 * serves them. The constructor adds the toolbar and the top-level menus, creates a separate
 * "Changes" menu through the menu bar model, and registers the standard, context, toolbar, log and
 * graph actions along with several labelled action ids. Last, it collects a label map from the
 * menu and the registry. populateMenu renders the model under a host and fills the "tools"
 * placeholder. createActionListener returns an installer that wires an action map into a registry
 * and forwards sink events from the Changes menu.
 */
package norterex;

import java.util.Map;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;

import com.miratra.norterex.ActionIds;
import com.miratra.norterex.StandardActions;
import com.miratra.norterex.ToolbarIcons;

public final class MainMenuBuilder {
  /**
   * The registry is also passed as the factory argument to every menu-building method, so menu
   * items and registered actions come from the same object.
   */
  private final ActionRegistry actions;
  private final MenuBarModel menu;
  /**
   * Maps an action id to the label collected at the end of construction.
   */
  private final Function<Event2, String> labelResolver;
  /**
   * Kept so createActionListener can attach a ForwardingListener per sink to this menu.
   */
  private final Menu2 changesMenu;

  public MainMenuBuilder(MenuContext context) {
    this.actions = new ActionRegistry();
    this.menu = new MenuBarModel();
    // The menus are added to the model in this sequence, beginning with the toolbar and ending
    // with Help.
    this.menu.add(this.createToolbar(context));
    this.menu.add(this.createMainMenu(this.actions, context));
    this.menu.add(this.createViewMenu(this.actions, context));
    this.menu.add(CommonMenus.createEditMenu(this.actions, context));
    this.menu.add(CommonMenus.createLocalMenu(this.actions, context));
    this.menu.add(createFeatureMenu(this.actions, context));
    this.menu.add(CommonMenus.createRemoteMenu(this.actions, true, context));
    this.menu.add(this.createToolsMenu());
    this.menu.add(CommonMenus.createExtrasMenu(this.actions, context));
    this.menu.add(this.createWindowMenu(this.actions, context));
    this.menu.add(CommonMenus.createHelpMenu(this.actions, context));
    // Made through the menu bar model rather than passed to add like the menus above, and created
    // only after all of them.
    this.changesMenu = createChangesMenu(this.menu, this.actions, context);
    StandardActions.register(true, this.actions, context);
    CommonMenus.registerContextMenus(this.menu, this.actions, context);
    CommonMenus.registerToolbarMenus(this.menu, this.actions, context);
    LogActions.register(this.actions);
    GraphActions.register(this.actions);
    // These ids get plain labels directly on the registry; they appear in no menu built in this
    // class.
    this.actions.register(ActionIds.reviewPullRequestCreate, "Create Pull Request");
    this.actions.register(ActionIds.reviewPullRequestApprove, "Approve");
    this.actions.register(ActionIds.reviewPullRequestClose, "Close");
    this.actions.register(ActionIds.reviewPullRequestDropLocal, "Drop Local");
    this.actions.register(ActionIds.reviewPullRequestFetch, "Fetch");
    this.actions.register(ActionIds.gitNoteAdd, NoteTexts.ADD_NOTE);
    this.actions.register(ActionIds.gitNoteRemove, "Remove Note");
    this.actions.register(ActionIds.gitNoteResolve, "Close Note");
    // The ref and file open actions share one label.
    this.actions.register(ActionIds.stdProviderOpenRefInBrowser, "Open in GitHub");
    this.actions.register(ActionIds.stdProviderOpenFileInBrowser, "Open in GitHub");
    this.actions.register(ActionIds.stdCiResultOpenInBrowser, "Open CI Result");
    this.actions.register(ActionIds.branchSelectFeatureRange, "Select Feature Range");
    this.actions.register(ActionIds.codexOpen, "Open in Codex");
    // This is the only action registered here that also gets a toolbar button.
    this.actions.register(ActionIds.discoverWindow, "Discover Windows").setToolbarButton(ToolbarIcons.discoverWindows(), "Discover", "Discover the different main windows.");
    // Collected after every registration above, so the map covers all menus and actions set up so
    // far.
    Map labels = MenuLabels.collect(this.menu, this.actions, "std");
    // Map.get gives null for an id that has no collected label.
    this.labelResolver = actionId -> (String) labels.get(actionId);
  }

  public ActionRegistry getActions() {
    return this.actions;
  }

  public void populateMenu(@NotNull MenuContext contextSource, @NotNull ToolsContribution tools, @NotNull MenuHost host) {
    // The host adds its own placeholder entries first; "tools" then supplies the contribution for
    // the placeholder added in createToolsMenu.
    PlaceholderMap placeholders = new PlaceholderMap();
    host.contributePlaceholders(placeholders);
    placeholders.put("tools", tools);
    this.menu.build(contextSource, placeholders, host.getMenuParent());
  }

  public Function<Event2, String> getLabelResolver() {
    return this.labelResolver;
  }

  @NotNull
  public ListenerInstaller createActionListener(MenuContext contextSource) {
    // One action map is made and filled per call, and every registry the installer is applied to
    // shares it.
    ActionMap actionMap = new ActionMap();
    ActionMapDefaults.fill(actionMap);
    ListenerInstaller installer = registry -> {
      actionMap.install(registry, contextSource);
      // Each sink the registry reports gets its own ForwardingListener on the Changes menu, bound
      // to this builder's context source.
      registry.addSinkListener(sink -> this.changesMenu.addListener(new ForwardingListener(this, sink, contextSource)));
    };
    return installer;
  }

  private Menu2 createToolbar(MenuContext context) {
    return CommonMenus.createToolbar(this.actions, context);
  }

  /**
   * Repository commands, recent repositories, settings and submodule actions, with Exit last
   * except on macOS.
   */
  private Menu2 createMainMenu(MenuFactory factory, MenuContext context) {
    Menu2 menu = new Menu2(MenuTitles.main());
    menu.addAction(ActionIds.repositoryOpen, context, factory);
    menu.addAction(ActionIds.repositoryClone, context, factory);
    menu.addAction(ActionIds.repositoryInit, context, factory);
    menu.addSeparator();
    menu.addAction(ActionIds.repositoryAddGroup, context, factory);
    menu.addAction(ActionIds.repositoryRename, context, factory);
    menu.addAction(ActionIds.repositoryRemove, context, factory);
    menu.addAction(ActionIds.repositoryMoveUp, context, factory);
    menu.addAction(ActionIds.repositoryMoveDown, context, factory);
    menu.addAction(ActionIds.repositoryShowInFileManager, context, factory);
    menu.addAction(ActionIds.repositoryOpenTerminal, context, factory);
    menu.addSeparator();
    RecentRepositoriesMenu.add(ActionIds.repositoryRecent, menu, factory, context);
    menu.addSeparator();
    menu.addAction(ActionIds.repositorySettings, context, factory);
    menu.addAction(ActionIds.localGc, context, factory);
    menu.addSeparator();
    menu.addAction(ActionIds.stdOpenSubmodule, context, factory).setToolbarButton(ToolbarIcons.openSubmodule(), "Submodule", "Open the submodule in a new tab.");
    menu.addAction(ActionIds.submoduleUpdate, context, factory);
    // On macOS both Exit and the separator above it are left out.
    if (!Platform.isMacOs()) {
      menu.addSeparator();
      menu.addAction(ActionIds.exit, context, factory);
    }

    return menu;
  }

  /**
   * The three mode actions at the top each also get a toolbar button with a tooltip.
   */
  private Menu2 createViewMenu(MenuFactory factory, MenuContext context) {
    Menu2 menu = new Menu2(MenuTitles.view());
    menu.addAction(ActionIds.stdSetModeWt, context, factory).setToolbarButton(ToolbarIcons.localFiles(), "Local Files", "Show the local files of the repository (Working Tree).");
    menu.addAction(ActionIds.stdSetModeHistory, context, factory).setToolbarButton(ToolbarIcons.history(), "  History  ", "Show the history view.");
    menu.addAction(ActionIds.stdSetModeAgent, context, factory).setToolbarButton(ToolbarIcons.agents(), "Agents", "Show the Agent sessions view.");
    menu.addSeparator();
    ChangesMenuItems.addViewItems(menu, factory, context);
    menu.addSeparator();
    menu.addAction(ActionIds.refresh, context, factory).setToolbarButton(ToolbarIcons.refresh(), "Refresh", "Refresh the log view.");
    menu.addSeparator();
    menu.addAction(ActionIds.viewToggleDetails, context, factory);
    menu.addSeparator();
    menu.addAction(ActionIds.windowLayoutReset, context, factory);
    AbstractWindow.addFullScreenMenu(menu, factory, context);
    return menu;
  }

  private Menu2 createChangesMenu(MenuBarModel menuBar, MenuFactory factory, MenuContext context) {
    Menu2 menu = menuBar.createMenu("Changes");
    ChangesMenuItems.addCommitItems(menu, factory, context);
    menu.addSeparator();
    ChangesMenuItems.addRevertItems(menu, factory, context);
    ChangesMenuItems.addFileItems(menu, factory, context);
    menu.addSeparator();
    FileActions.addOpenItems(menu, factory, context);
    return menu;
  }

  private Menu2 createToolsMenu() {
    Menu2 menu = new Menu2(MenuTitles.tools());
    // This stays empty until populateMenu puts the tools contribution under the name "tools".
    menu.addPlaceholder("tools");
    return menu;
  }

  private Menu2 createWindowMenu(MenuFactory factory, MenuContext context) {
    Menu2 menu = new Menu2(MenuTitles.window());
    // Preferences items are added only off macOS.
    if (!Platform.isMacOs()) {
      CommonMenus.addPreferencesItems(menu, factory, context);
    }

    menu.addAction(ActionIds.logRepository, context, factory);
    menu.addAction(ActionIds.windowRefLog, context, factory);
    // Layout save and restore appear only when ViewLayout.ENABLED is set, with their own
    // separator.
    if (ViewLayout.ENABLED) {
      menu.addSeparator();
      menu.addAction(ActionIds.windowLayoutSave, context, factory);
      menu.addAction(ActionIds.windowLayoutRestore, context, factory);
    }

    AbstractWindow.addWindowButtons(menu, factory, context);
    menu.addAction(ActionIds.windowPrevious, context, factory);
    menu.addAction(ActionIds.windowNext, context, factory);
    menu.addSeparator();
    // These window entries take fixed labels passed in here, not labels from the context.
    menu.addLabeledAction(ActionIds.windowShowRepositories, "Repositories", factory);
    menu.addLabeledAction(ActionIds.windowBranches, "Branches", factory);
    menu.addLabeledAction(ActionIds.windowFiles, "Files", factory);
    menu.addLabeledAction(ActionIds.windowJournal, WindowTexts.getJournalTitle(), factory);
    menu.addLabeledAction(ActionIds.windowOutput, WindowTexts.getOutputTitle(), factory);
    menu.addSeparator();
    // populateMenu itself fills only "tools", so any entry for "windows" has to come from the
    // host's contributions.
    menu.addPlaceholder("windows");
    return menu;
  }

  /**
   * Static, unlike the other builders, because it uses only its arguments.
   */
  private static Menu2 createFeatureMenu(MenuFactory factory, MenuContext context) {
    Menu2 menu = new Menu2(MenuTitles.branch());
    // Branch operations: checkout, feature flow, merge, rebase and cherry-pick, continue and
    // abort, branch and tag management, tracking, reset and bisect. Many of them also carry
    // toolbar buttons.
    menu.addAction(ActionIds.checkout, context, factory).setToolbarButton(ToolbarIcons.checkout(), CheckoutTexts.getLabel(), CheckoutTexts.getTooltip());
    menu.addSeparator();
    menu.addLabeledAction(ActionIds.flowFeatureStart, LabelFormat.format("Start Feature"), factory).setToolbarButton(ToolbarIcons.featureStart(), "Start", "Start a new feature branch.");
    menu.addLabeledAction(ActionIds.integrateMain, "Integrate Main", factory).setToolbarButton(ToolbarIcons.featureIntegrate(), "Integrate", "Integrate latest changes from the trunk branch into the current feature branch.");
    menu.addLabeledAction(ActionIds.flowFeatureFinish, LabelFormat.format("Finish Feature"), factory).setToolbarButton(ToolbarIcons.featureFinish(), "Finish", "Finish the current feature branch.");
    menu.addLabeledAction(ActionIds.flowConfigure, LabelFormat.format("Configure Features"), factory);
    menu.addSeparator();
    menu.addAction(ActionIds.merge, context, factory).setToolbarButton(ToolbarIcons.merge(), MergeTexts.getLabel(), MergeTexts.getTooltip());
    menu.addAction(ActionIds.rebaseHeadTo, context, factory).setToolbarButton(ToolbarIcons.rebase(), RebaseTexts.getLabel(), RebaseTexts.getTooltip());
    menu.addAction(ActionIds.cherryPick, context, factory).setToolbarButton(ToolbarIcons.cherryPick(), CherryPickTexts.getLabel(), CherryPickTexts.getTooltip());
    menu.add(CommonMenus.createOperationsSubmenu(factory, context));
    menu.add(CommonMenus.createResolveItem(factory));
    menu.addLabeledAction(ActionIds.branchContinue, "Continue", factory);
    menu.addLabeledAction(ActionIds.branchAbort, "Abort", factory);
    menu.addSeparator();
    menu.addAction(ActionIds.branchAdd, context, factory).setToolbarButton(ToolbarIcons.addBranch(), BranchTexts.getAddBranchLabel(), BranchTexts.getAddBranchTooltip());
    menu.addAction(ActionIds.branchAddTag, context, factory).setToolbarButton(ToolbarIcons.addTag(), BranchTexts.getAddTagLabel(), BranchTexts.getAddTagTooltip());
    menu.addLabeledAction(ActionIds.branchRename, BranchTexts.getRenameLabel(), factory);
    menu.addLabeledAction(ActionIds.branchDelete, BranchTexts.getDeleteLabel(), factory);
    CommonMenus.addBranchItems(menu, factory, context);
    menu.addSeparator();
    menu.addAction(ActionIds.branchSetTracking, context, factory);
    menu.addAction(ActionIds.reset, context, factory);
    menu.addAction(ActionIds.bisectStart, context, factory);
    return menu;
  }
}
