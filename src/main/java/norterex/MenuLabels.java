/*
 * Holds fixed English labels for the main window's action ids and fills them into the action
 * registry. collect walks every action id of a menu bar model and reads each id's registry entry.
 * It re-registers the entry with a label from LABELS when it is missing or labelled only with its
 * id string, and gives it the window's category when it has none. It returns the resulting label
 * of each id. escape separately prepares any text for a menu item so that ampersands are shown
 * literally.
 */
package norterex;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import com.miratra.norterex.ActionIds;

/** The labels of the menus' items, and what menu texts need. */
public final class MenuLabels {
    // the labels of the items of the main window's menus, for the ids registered without one
    private static final Map<Event2, String> LABELS = Map.ofEntries(
            Map.entry(ActionIds.repositoryOpen, "Open..."),
            Map.entry(ActionIds.repositoryClone, "Clone..."),
            Map.entry(ActionIds.repositoryInit, "Initialize..."),
            Map.entry(ActionIds.repositoryAddGroup, "Add Group..."),
            Map.entry(ActionIds.repositoryRename, "Rename..."),
            Map.entry(ActionIds.repositoryRemove, "Remove..."),
            Map.entry(ActionIds.repositoryMoveUp, "Move Up"),
            Map.entry(ActionIds.repositoryMoveDown, "Move Down"),
            Map.entry(ActionIds.repositoryShowInFileManager, "Show in File Manager"),
            Map.entry(ActionIds.repositoryOpenTerminal, "Open Terminal"),
            Map.entry(ActionIds.repositorySettings, "Settings..."),
            Map.entry(ActionIds.localGc, "Clean Up..."),
            Map.entry(ActionIds.stdOpenSubmodule, "Open Submodule"),
            Map.entry(ActionIds.submoduleUpdate, "Update Submodules..."),
            Map.entry(ActionIds.exit, "Exit"),
            Map.entry(ActionIds.stdSetModeWt, "Local Files"),
            Map.entry(ActionIds.stdSetModeHistory, "History"),
            Map.entry(ActionIds.stdSetModeAgent, "Agents"),
            Map.entry(ActionIds.viewUnversioned, "Show Untracked Files"),
            Map.entry(ActionIds.viewIgnored, "Show Ignored Files"),
            Map.entry(ActionIds.viewUnchanged, "Show Unchanged Files"),
            Map.entry(ActionIds.viewUnchangedAssumed, "Show Assume-Unchanged Files"),
            Map.entry(ActionIds.viewSkipped, "Show Skip-Worktree Files"),
            Map.entry(ActionIds.viewFromSubmodules, "Show Files from Submodules"),
            Map.entry(ActionIds.viewRecursive, "Show Files Recursively"),
            Map.entry(ActionIds.viewSeparateWtAndIndex, "Separate Working Tree and Index"),
            Map.entry(ActionIds.refresh, "Refresh"),
            Map.entry(ActionIds.viewToggleDetails, "Show Details"),
            Map.entry(ActionIds.windowLayoutReset, "Reset Layout"),
            Map.entry(ActionIds.filterFiles, "Filter Files"),
            Map.entry(ActionIds.filterCommits, "Filter Commits"),
            Map.entry(ActionIds.findObject, "Find Object..."),
            Map.entry(ActionIds.copyName, "Copy Name"),
            Map.entry(ActionIds.copyPath, "Copy Path"),
            Map.entry(ActionIds.copyRelativePath, "Copy Relative Path"),
            Map.entry(ActionIds.copyCommitId, "Copy Commit ID"),
            Map.entry(ActionIds.copyCommitMessage, "Copy Commit Message"),
            Map.entry(ActionIds.copySmartLink, "Copy SmartLink"),
            Map.entry(ActionIds.selectCommittableFiles, "Select Committable Files"),
            Map.entry(ActionIds.commit, "Commit..."),
            Map.entry(ActionIds.stage, "Stage"),
            Map.entry(ActionIds.unstage, "Unstage"),
            Map.entry(ActionIds.discard, "Discard..."),
            Map.entry(ActionIds.undoLastCommit, "Undo Last Commit"),
            Map.entry(ActionIds.remove, "Remove..."),
            Map.entry(ActionIds.delete, "Delete..."),
            Map.entry(ActionIds.rename, "Rename..."),
            Map.entry(ActionIds.ignore, "Ignore..."),
            Map.entry(ActionIds.stashSave, "Save Stash..."),
            Map.entry(ActionIds.stashSaveSelection, "Save Stash of Selection..."),
            Map.entry(ActionIds.stashApply, "Apply Stash..."),
            Map.entry(ActionIds.stashRename, "Rename Stash..."),
            Map.entry(ActionIds.stashDrop, "Drop Stash..."),
            Map.entry(ActionIds.clean, "Clean..."),
            Map.entry(ActionIds.checkout, "Check Out..."),
            Map.entry(ActionIds.merge, "Merge..."),
            Map.entry(ActionIds.rebaseHeadTo, "Rebase..."),
            Map.entry(ActionIds.cherryPick, "Cherry-Pick"),
            Map.entry(ActionIds.rebaseInteractive, "Interactive Rebase..."),
            Map.entry(ActionIds.squashCommits, "Squash Commits..."),
            Map.entry(ActionIds.fixup, "Fixup..."),
            Map.entry(ActionIds.modifyCommit, "Modify Commit..."),
            Map.entry(ActionIds.splitCommit, "Split Commit..."),
            Map.entry(ActionIds.editCommitMessage, "Edit Commit Message..."),
            Map.entry(ActionIds.editCommitAuthor, "Edit Commit Author..."),
            Map.entry(ActionIds.forgetCommit, "Forget Commit..."),
            Map.entry(ActionIds.revert, "Revert..."),
            Map.entry(ActionIds.conflictSolver, "Conflict Solver..."),
            Map.entry(ActionIds.resolveOurs, "Take Ours"),
            Map.entry(ActionIds.resolveTheirs, "Take Theirs"),
            Map.entry(ActionIds.resolveRecreateConflict, "Recreate Conflict"),
            Map.entry(ActionIds.branchAdd, "Add Branch..."),
            Map.entry(ActionIds.branchAddTag, "Add Tag..."),
            Map.entry(ActionIds.fastForward, "Fast-Forward"),
            Map.entry(ActionIds.branchesSelectObsolete, "Select Obsolete Branches"),
            Map.entry(ActionIds.branchSetTracking, "Set Tracked Branch..."),
            Map.entry(ActionIds.branchResetTracking, "Reset Tracked Branch"),
            Map.entry(ActionIds.reset, "Reset..."),
            Map.entry(ActionIds.bisectStart, "Bisect..."),
            Map.entry(ActionIds.sync, "Synchronize"),
            Map.entry(ActionIds.fetch, "Fetch..."),
            Map.entry(ActionIds.remoteFetch, "Fetch Remote"),
            Map.entry(ActionIds.remoteFetchAll, "Fetch All"),
            Map.entry(ActionIds.push, "Push"),
            Map.entry(ActionIds.pushTo, "Push To..."),
            Map.entry(ActionIds.remoteAdd, "Add Remote..."),
            Map.entry(ActionIds.remoteRename, "Rename Remote..."),
            Map.entry(ActionIds.remoteDelete, "Delete Remote..."),
            Map.entry(ActionIds.remoteProperties, "Remote Properties..."),
            Map.entry(ActionIds.remoteCopyUrl, "Copy URL"),
            Map.entry(ActionIds.reviewSync, "Synchronize Pull Requests"),
            Map.entry(ActionIds.reviewConfigure, "Configure Pull Requests..."),
            Map.entry(ActionIds.showTagDetails, "Tag Details"),
            Map.entry(ActionIds.worktreeAdd, "Add Worktree..."),
            Map.entry(ActionIds.worktreeRemove, "Remove Worktree..."),
            Map.entry(ActionIds.worktreePrune, "Prune Worktrees"),
            Map.entry(ActionIds.lfsInstall, "Install LFS"),
            Map.entry(ActionIds.lfsTrack, "Track with LFS..."),
            Map.entry(ActionIds.lfsLock, "Lock"),
            Map.entry(ActionIds.lfsUnlock, "Unlock"),
            Map.entry(ActionIds.lfsPrune, "Prune LFS Objects"),
            Map.entry(ActionIds.repositoryEditConfig, "Edit Repository Config"),
            Map.entry(ActionIds.repositoryEditConfigUser, "Edit User Config"),
            Map.entry(ActionIds.preferences, "Preferences..."),
            Map.entry(ActionIds.logRepository, "Log"),
            Map.entry(ActionIds.windowRefLog, "Reflog"),
            Map.entry(ActionIds.windowLayoutSave, "Save Layout..."),
            Map.entry(ActionIds.windowLayoutRestore, "Restore Layout..."),
            Map.entry(ActionIds.windowPrevious, "Previous Tab"),
            Map.entry(ActionIds.windowNext, "Next Tab"),
            Map.entry(ActionIds.openDocumentation, "Documentation"),
            Map.entry(ActionIds.mailingList, "Mailing List"),
            Map.entry(ActionIds.contactSupport, "Contact Support..."),
            Map.entry(ActionIds.register, "Register..."),
            Map.entry(ActionIds.licenseAgreement, "License Agreement"),
            Map.entry(ActionIds.checkForNewVersion, "Check for New Version..."),
            Map.entry(ActionIds.about, "About NorteRex"),
            Map.entry(ActionIds.open, "Open"),
            Map.entry(ActionIds.editFile, "Edit"),
            Map.entry(ActionIds.showChanges, "Show Changes"),
            Map.entry(ActionIds.compareWithWorkingTree, "Compare with Working Tree"),
            Map.entry(ActionIds.saveAs, "Save As..."));

    /**
     * Holds only static members and is never instantiated.
     */
    private MenuLabels() {
    }

    /** The text as a menu shows it: an ampersand stays an ampersand instead of marking a mnemonic. */
    @NotNull
    public static String escape(@NotNull String text) {
        // Each ampersand is doubled; for example "Save & Close" becomes "Save && Close", which the
        // menu shows as a single ampersand.
        return text.replace("&", "&&");
    }

    /**
     * Gives each item of the model's menus that is registered without a label (its label is its id) the label this
     * class has for it, and the category of the window the menus are for if it has none.
     *
     * @return the label of each item, by id
     */
    @NotNull
    public static Map<Event2, String> collect(@NotNull MenuBarModel model, @NotNull ActionRegistry registry, @NotNull String category) {
        // A LinkedHashMap keeps the ids in the order they are met: menus in getAllMenus order,
        // then each menu's ids in its own order.
        final Map<Event2, String> labels = new LinkedHashMap<>();
        for (Menu2 menu : model.getAllMenus()) {
            for (Event2 id : menu.getActionIds()) {
                ActionRegistry.Entry entry = registry.find(id);
                // An id counts as unlabelled when it is not registered at all, or when its label
                // equals its action id string. For example, an entry for refresh whose label is
                // "refresh" is unlabelled.
                if (entry == null || entry.getLabel().equals(id.getActionId())) {
                    // The label comes from LABELS, or falls back to the id string when LABELS has
                    // no entry. The refresh example becomes "Refresh", while an id missing from
                    // LABELS keeps its id string. From here on the code uses the entry that
                    // register returns, not the one find gave.
                    entry = registry.register(id, LABELS.getOrDefault(id, id.getActionId()));
                }
                // An existing category is left alone, so only entries without one take the
                // category of this window.
                if (entry.getCategory() == null) {
                    entry.setCategory(category);
                }
                // An id listed in several menus is visited each time. Its key keeps the position
                // of its first appearance, and the value is overwritten with the entry's current
                // label.
                labels.put(id, entry.getLabel());
            }
        }
        // The result is empty when the model's menus hold no action ids.
        return labels;
    }
}
