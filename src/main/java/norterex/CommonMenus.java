/*
 * Builds the window's menus from action ids. Each create method makes one titled Menu2 and adds
 * ids in a fixed order with separators between groups, and addAction resolves each id through the
 * registry or factory passed in. registerToolbarMenus depends on the bar model already holding its
 * menus with the toolbar first: it scans the menus after the first one and copies into the toolbar
 * the items whose registry entry has a toolbar image. registerContextMenus adds further menus
 * through the model's createMenu, built by addAll from id lists in which null stands for a
 * separator.
 */
package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

import com.miratra.norterex.ActionIds;

/** The menus and menu parts the main window shares with the program's other windows, and its toolbar. */
final class CommonMenus {
    private CommonMenus() {
    }

    /** The toolbar, the bar model's first menu: registerToolbarMenus puts the items with a toolbar look into it. */
    @NotNull
    static Menu2 createToolbar(@NotNull ActionRegistry registry, @NotNull MenuContext context) {
        return new Menu2("Toolbar");
    }

    @NotNull
    static Menu2 createEditMenu(@NotNull ActionRegistry registry, @NotNull MenuContext context) {
        // Three groups: the filter and find actions, the copy actions, then selecting the
        // committable files.
        final Menu2 menu = new Menu2("Edit");
        menu.addAction(ActionIds.filterFiles, context, registry);
        menu.addAction(ActionIds.filterCommits, context, registry);
        menu.addAction(ActionIds.findObject, context, registry);
        menu.addSeparator();
        menu.addAction(ActionIds.copyName, context, registry);
        menu.addAction(ActionIds.copyPath, context, registry);
        menu.addAction(ActionIds.copyRelativePath, context, registry);
        menu.addAction(ActionIds.copyCommitId, context, registry);
        menu.addAction(ActionIds.copyCommitMessage, context, registry);
        menu.addAction(ActionIds.copySmartLink, context, registry);
        menu.addSeparator();
        menu.addAction(ActionIds.selectCommittableFiles, context, registry);
        return menu;
    }

    @NotNull
    static Menu2 createLocalMenu(@NotNull ActionRegistry registry, @NotNull MenuContext context) {
        // The commit, revert and file items come from ChangesMenuItems, followed by the stash
        // actions, with clean in a group of its own at the end.
        final Menu2 menu = new Menu2("Local");
        ChangesMenuItems.addCommitItems(menu, registry, context);
        menu.addSeparator();
        ChangesMenuItems.addRevertItems(menu, registry, context);
        ChangesMenuItems.addFileItems(menu, registry, context);
        menu.addSeparator();
        menu.addAction(ActionIds.stashSave, context, registry);
        menu.addAction(ActionIds.stashSaveSelection, context, registry);
        menu.addAction(ActionIds.stashApply, context, registry);
        menu.addAction(ActionIds.stashRename, context, registry);
        menu.addAction(ActionIds.stashDrop, context, registry);
        menu.addSeparator();
        menu.addAction(ActionIds.clean, context, registry);
        return menu;
    }

    /** The Remote menu; {@code withReview} adds the pull-request items. */
    @NotNull
    static Menu2 createRemoteMenu(@NotNull ActionRegistry registry, boolean withReview, @NotNull MenuContext context) {
        // Sync, fetch and push come first; the remote management actions follow after a separator.
        final Menu2 menu = new Menu2("Remote");
        menu.addAction(ActionIds.sync, context, registry);
        menu.addAction(ActionIds.fetch, context, registry);
        menu.addAction(ActionIds.remoteFetchAll, context, registry);
        menu.addAction(ActionIds.push, context, registry);
        menu.addAction(ActionIds.pushTo, context, registry);
        menu.addSeparator();
        menu.addAction(ActionIds.remoteAdd, context, registry);
        menu.addAction(ActionIds.remoteRename, context, registry);
        menu.addAction(ActionIds.remoteDelete, context, registry);
        menu.addAction(ActionIds.remoteProperties, context, registry);
        menu.addAction(ActionIds.remoteCopyUrl, context, registry);
        // Without review the menu ends with the remote items and has no trailing separator.
        if (withReview) {
            menu.addSeparator();
            menu.addAction(ActionIds.reviewSync, context, registry);
            menu.addAction(ActionIds.reviewPullRequestCreate, context, registry);
            menu.addAction(ActionIds.reviewConfigure, context, registry);
        }
        return menu;
    }

    @NotNull
    static Menu2 createExtrasMenu(@NotNull ActionRegistry registry, @NotNull MenuContext context) {
        // Three groups: worktree actions, LFS actions, then the two config editors.
        final Menu2 menu = new Menu2("Extras");
        menu.addAction(ActionIds.worktreeAdd, context, registry);
        menu.addAction(ActionIds.worktreeRemove, context, registry);
        menu.addAction(ActionIds.worktreePrune, context, registry);
        menu.addSeparator();
        menu.addAction(ActionIds.lfsInstall, context, registry);
        menu.addAction(ActionIds.lfsTrack, context, registry);
        menu.addAction(ActionIds.lfsLock, context, registry);
        menu.addAction(ActionIds.lfsUnlock, context, registry);
        menu.addAction(ActionIds.lfsPrune, context, registry);
        menu.addSeparator();
        menu.addAction(ActionIds.repositoryEditConfig, context, registry);
        menu.addAction(ActionIds.repositoryEditConfigUser, context, registry);
        return menu;
    }

    @NotNull
    static Menu2 createHelpMenu(@NotNull ActionRegistry registry, @NotNull MenuContext context) {
        // Documentation and support links, then registration and license, then the version check.
        final Menu2 menu = new Menu2("Help");
        menu.addAction(ActionIds.openDocumentation, context, registry);
        menu.addAction(ActionIds.mailingList, context, registry);
        menu.addAction(ActionIds.contactSupport, context, registry);
        menu.addSeparator();
        menu.addAction(ActionIds.register, context, registry);
        menu.addAction(ActionIds.licenseAgreement, context, registry);
        menu.addSeparator();
        menu.addAction(ActionIds.checkForNewVersion, context, registry);
        // the debug actions: only with a debug.* setting
        if (Settings.getBoolean("debug.showDebugMenu", false)) {
            final Menu2 debug = new Menu2("Debug");
            for (Event2 id : List.of(ActionIds.debugCreateHeapDump, ActionIds.debugStartProfiling, ActionIds.debugAllocateMemory,
                                     ActionIds.debugCreateNonDisposedSwtResource, ActionIds.debugLogFileMonitorEvents,
                                     ActionIds.debugLogOpenRepositories)) {
                debug.addAction(id, context, registry);
            }
            menu.add(debug);
        }
        // On macOS neither the separator nor About is added to this menu.
        if (!Platform.isMacOs()) {
            menu.addSeparator();
            menu.addAction(ActionIds.about, context, registry);
        }
        return menu;
    }

    /** The Branch menu's submenu of the operations that rewrite commits. */
    @NotNull
    static Menu2 createOperationsSubmenu(@NotNull MenuFactory factory, @NotNull MenuContext context) {
        // Unlike the bar menus above, these items resolve through the MenuFactory the caller
        // passes, not an ActionRegistry.
        final Menu2 menu = new Menu2("Operations");
        menu.addAction(ActionIds.rebaseInteractive, context, factory);
        menu.addAction(ActionIds.squashCommits, context, factory);
        menu.addAction(ActionIds.fixup, context, factory);
        menu.addAction(ActionIds.modifyCommit, context, factory);
        menu.addAction(ActionIds.splitCommit, context, factory);
        menu.addAction(ActionIds.editCommitMessage, context, factory);
        menu.addAction(ActionIds.editCommitAuthor, context, factory);
        menu.addAction(ActionIds.forgetCommit, context, factory);
        menu.addAction(ActionIds.revert, context, factory);
        return menu;
    }

    /** The Branch menu's submenu that resolves the conflicts of the selected files. */
    @NotNull
    static Menu2 createResolveItem(@NotNull MenuFactory factory) {
        final Menu2 menu = new Menu2("Resolve");
        // The resolve items are added with a null context, unlike the other menus here.
        menu.addAction(ActionIds.conflictSolver, null, factory);
        menu.addAction(ActionIds.resolveOurs, null, factory);
        menu.addAction(ActionIds.resolveTheirs, null, factory);
        menu.addAction(ActionIds.resolveRecreateConflict, null, factory);
        return menu;
    }

    /**
     * The separator after Preferences makes whatever the caller adds next start a new group.
     */
    static void addPreferencesItems(@NotNull Menu2 menu, @NotNull MenuFactory factory, @NotNull MenuContext context) {
        menu.addAction(ActionIds.preferences, context, factory);
        menu.addSeparator();
    }

    static void addBranchItems(@NotNull Menu2 menu, @NotNull MenuFactory factory, @NotNull MenuContext context) {
        // Only two items, with no separator, so they join whatever group the caller's menu is
        // building.
        menu.addAction(ActionIds.fastForward, context, factory);
        menu.addAction(ActionIds.branchesSelectObsolete, context, factory);
    }

    /**
     * The menus of the window's panes that the bar doesn't show (the working-tree files, branches, stashes and
     * commit files), kept by the bar model so that their items' labels are collected with the bar's.
     */
    static void registerContextMenus(@NotNull MenuBarModel model, @NotNull ActionRegistry registry, @NotNull MenuContext context) {
        // Each null becomes a separator in addAll, so Working Tree has three groups:
        // commit/stage/unstage, discard/remove/ignore, and the two stash saves.
        addAll(model.createMenu("Working Tree"), registry, context, ActionIds.commit, ActionIds.stage, ActionIds.unstage,
               null, ActionIds.discard, ActionIds.remove, ActionIds.ignore, null, ActionIds.stashSave, ActionIds.stashSaveSelection);
        // Branches has two groups: creating, renaming and deleting branches and tags, then
        // tracking, fetch and tag details.
        addAll(model.createMenu("Branches"), registry, context, ActionIds.branchAdd, ActionIds.branchAddTag, ActionIds.branchRename,
               ActionIds.branchDelete, null, ActionIds.branchSetTracking, ActionIds.branchResetTracking, ActionIds.remoteFetch,
               ActionIds.showTagDetails);
        // A single group with no separators.
        addAll(model.createMenu("Stashes"), registry, context, ActionIds.stashApply, ActionIds.stashRename, ActionIds.stashDrop);
        addAll(model.createMenu("Files"), registry, context, ActionIds.showChanges, ActionIds.compareWithWorkingTree, null,
               ActionIds.open, ActionIds.annotate, ActionIds.saveAs, null, ActionIds.copyPath, ActionIds.copyRelativePath);
    }

    /** Fills the toolbar (the bar model's first menu) with the bar's items that have a toolbar look, in menu order. */
    static void registerToolbarMenus(@NotNull MenuBarModel model, @NotNull ActionRegistry registry, @NotNull MenuContext context) {
        // getFirst throws NoSuchElementException on a model with no menus, so createToolbar's menu
        // must already be first in the model.
        final List<Menu2> menus = model.getMenus();
        final Menu2 toolbar = menus.getFirst();
        // The sublist starts at 1 so that the toolbar never scans itself; a separator opens each
        // later menu's group in the toolbar.
        for (Menu2 menu : menus.subList(1, menus.size())) {
            toolbar.addSeparator();
            for (Event2 id : menu.getActionIds()) {
                // Ids the registry does not know, where find returns null, and ids without a
                // toolbar image are both skipped.
                final ActionRegistry.Entry entry = registry.find(id);
                if (entry != null && entry.getToolbarImage() != null) {
                    toolbar.addAction(id, context, registry);
                }
            }
        }
    }

    // null: a separator
    private static void addAll(@NotNull Menu2 menu, @NotNull MenuFactory factory, @NotNull MenuContext context, Event2... ids) {
        // Ids are added in the order given, so each null puts a separator exactly where it sits in
        // the list.
        for (Event2 id : ids) {
            if (id == null) {
                menu.addSeparator();
            } else {
                menu.addAction(id, context, factory);
            }
        }
    }
}
