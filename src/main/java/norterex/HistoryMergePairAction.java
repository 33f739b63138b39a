/*
 * Derives the merge pair from the primary selected item when it is a current-branch item that
 * holds a local branch: the branch ref first, then its tracking ref.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class HistoryMergePairAction extends MergePairAction {
	HistoryMergePairAction(final StateProvider stateProvider) {
		super(stateProvider);
	}

	@Override
	protected @Nullable ChangeBatch findPair(final @NotNull ActionContext ctx) {
		final RefItem item = ctx.getSelection().getPrimaryItem();
		if (item instanceof CurrentBranchItem) {
			final BranchRef2 ref = item.getRef();
			if (ref.isBranch()) {
				// The tracking ref is not checked for null here, so the batch can carry a null
				// second ref.
				return new ChangeBatch(ref, ((CurrentBranchItem) item).getTrackingRef());
			}
		}
		return null;
	}
}
