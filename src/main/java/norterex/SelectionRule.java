/*
 * Selection rule whose checks add the tracked state's file and folder counts: any total above zero
 * counts as a selection, and a total of exactly one as a single selection. applySelection hands
 * the state's selection model to the helper.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public final class SelectionRule extends RuleBase
{
	private final SelectionHelper helper;

	public SelectionRule(@NotNull StateTracker tracker, @NotNull SelectionHelper helper)
	{
		super(tracker);
		this.helper = helper;
		initialize();
	}

	@Override
	protected boolean hasSelection(@NotNull StateTracker stateTracker)
	{
		TrackedState state = stateTracker.getState();
		// For example, 2 files and 0 folders give 2, so hasSelection is true and
		// hasSingleSelection is false.
		return state.getFileCount() + state.getFolderCount() > 0;
	}

	@Override
	protected boolean hasSingleSelection(@NotNull StateTracker stateTracker)
	{
		TrackedState state = stateTracker.getState();
		return state.getFileCount() + state.getFolderCount() == 1;
	}

	@Override
	protected void applySelection(@NotNull StateTracker stateTracker)
	{
		SelectionModel selection = stateTracker.getState().getModel();
		helper.apply(selection);
	}
}
