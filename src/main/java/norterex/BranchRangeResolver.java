/*
 * Produces a change batch that pairs the primary selected item's ref with its tracking ref, and
 * does so only for current-branch items.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class BranchRangeResolver extends RangeResolver {
	BranchRangeResolver(final StateProvider stateProvider) {
		super(stateProvider);
	}

	@Override
	protected @Nullable ChangeBatch resolve(final @NotNull ActionContext ctx) {
		final RefItem item = ctx.getSelection().getPrimaryItem();
		if (item instanceof CurrentBranchItem) {
			final BranchRef2 ref = item.getRef();
			final BranchRef2 baseRef = ((CurrentBranchItem) item).getTrackingRef();
			// Returns null when the ref is not a local branch or has no tracking ref, so no batch
			// exists for tags or untracked branches.
			if (ref.isBranch() && baseRef != null) {
				return new ChangeBatch(ref, baseRef);
			}
		}
		return null;
	}
}
