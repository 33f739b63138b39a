/*
 * Assembles one fixed context menu of action ids in separator-divided groups and leaves three
 * hooks for subclasses. buildMenu is final, so the order never changes: checkout, branch and flow
 * items come first, then addSelectionItems. The merge, subtree, push, reset, branch, remote and
 * copy groups follow, then a "Providers" submenu filled by addProviderItems, and addExtraItems
 * runs last. The showAdvanced flag, fixed at construction, decides only whether the log item
 * appears.
 */
package norterex;

import java.util.List;

import com.miratra.norterex.ActionIds;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Builds the common context menu; subclasses add selection specific, extra and provider items.
 */
public abstract class ContextMenuBuilder extends MenuProvider
{
	/**
	 * Set once in the constructor and read only to gate the log entry in buildMenu.
	 */
	private final boolean showAdvanced;

	/**
	 * Called in the middle of the menu between two separators, with the same possibly null
	 * selection that buildMenu received.
	 */
	protected abstract void addSelectionItems(@Nullable List selection, @NotNull ContextMenuItems menu);
	/**
	 * Called last, after the tag details item, so anything it adds ends the menu.
	 */
	protected abstract void addExtraItems(@Nullable List selection, @NotNull ContextMenuItems menu);
	/**
	 * Receives the "Providers" submenu, not the main menu, and the submenu is attached after this
	 * returns.
	 */
	protected abstract void addProviderItems(@NotNull ContextMenuItems menu);

	protected ContextMenuBuilder(final boolean pShowAdvanced)
	{
		showAdvanced = pShowAdvanced;
	}

	/**
	 * Final, so subclasses can shape the menu only through the three hooks.
	 */
	@Override
	public final void buildMenu(@Nullable final List selection, @NotNull final ContextMenuItems menu)
	{
		final ContextMenuItems submenuSubtree;

		menu.add(ActionIds.checkout);
		menu.addSeparator();
		menu.add(ActionIds.branchAdd);
		menu.add(ActionIds.branchAddTag);
		menu.add(ActionIds.flowFeatureStart);
		menu.add(ActionIds.flowHotfixStart);
		menu.add(ActionIds.flowReleaseStart);
		menu.add(ActionIds.flowSupportStart);
		menu.add(ActionIds.stashApply);
		menu.addSeparator();
		menu.add(ActionIds.revealCommit);
		menu.add(ActionIds.revealCommitWithHead);
		menu.add(ActionIds.revealCommitExtend);
		menu.addSeparator();
		// The separators on both sides are added whether or not the subclass adds anything here.
		addSelectionItems(selection, menu);
		menu.addSeparator();

		menu.add(ActionIds.flowIntegrateDevelop);
		menu.add(ActionIds.flowFeatureFinish);
		menu.add(ActionIds.flowHotfixFinish);
		menu.add(ActionIds.flowReleaseFinish);
		menu.addSeparator();
		menu.add(ActionIds.merge);
		menu.add(ActionIds.rebaseHeadTo);
		menu.add(ActionIds.fastForward);

		// The submenu is created from the menu, filled, and only then attached with addSubmenu, so
		// its items are in place before it joins the menu.
		submenuSubtree = menu.createSubmenu("Subtree");
		submenuSubtree.add(ActionIds.subtreeSplit);
		submenuSubtree.add(ActionIds.subtreeReset);
		submenuSubtree.addSeparator();
		submenuSubtree.add(ActionIds.subtreePush);
		menu.addSubmenu(submenuSubtree);

		menu.addSeparator();
		menu.add(ActionIds.push);
		menu.add(ActionIds.pushTo);
		menu.add(ActionIds.pushToGerrit);
		menu.add(ActionIds.reviewPullRequestCreate);

		menu.addSeparator();
		// Appears only when the builder was constructed with pShowAdvanced true.
		if (showAdvanced) {
			menu.add(ActionIds.log);
		}

		menu.add(ActionIds.stashRename);

		menu.addSeparator();
		menu.add(ActionIds.reset);
		menu.add(ActionIds.resetAdvanced);

		menu.addSeparator();
		menu.add(ActionIds.branchRename);
		menu.add(ActionIds.branchDelete);
		menu.add(ActionIds.forgetCommit);

		menu.addSeparator();
		menu.add(ActionIds.branchSetTracking);
		menu.add(ActionIds.branchResetTracking);

		menu.addSeparator();
		menu.add(ActionIds.codexOpen);
		menu.add(ActionIds.fetch);
		menu.add(ActionIds.remoteFetch);
		menu.add(ActionIds.remoteFetchMore);
		menu.addSeparator();
		menu.add(ActionIds.remoteRename);
		menu.addSeparator();
		menu.add(ActionIds.remoteDelete);
		menu.add(ActionIds.stashDrop);
		menu.addSeparator();
		menu.add(ActionIds.copySmartLink);
		menu.add(ActionIds.copyCommitId);
		menu.add(ActionIds.copyCommitMessage);
		menu.add(ActionIds.remoteCopyUrl);
		menu.addSeparator();
		menu.add(ActionIds.setDepth);
		menu.addSeparator();

		// Follows the same create, fill and attach order as Subtree, but addProviderItems does the
		// filling.
		final ContextMenuItems submenuProviders = menu.createSubmenu("Providers");
		addProviderItems(submenuProviders);
		menu.addSubmenu(submenuProviders);

		menu.addSeparator();
		menu.add(ActionIds.remoteProperties);
		menu.add(ActionIds.showTagDetails);

		// No separator comes before the extra items, so they follow showTagDetails directly.
		addExtraItems(selection, menu);
	}
}
