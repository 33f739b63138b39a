/*
 * Pairs the ref of the commit data's branch snapshot with its base ref as a change batch, and
 * returns null when there is no snapshot, the ref is not a branch, or there is no base ref.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class HeadRangeResolver extends RangeResolver {
	HeadRangeResolver(final StateProvider stateProvider) {
		super(stateProvider);
	}

	@Override
	protected @Nullable ChangeBatch resolve(final @NotNull ActionContext ctx) {
		final BranchSnapshot branch = ctx.getCommitData().getSnapshot();
		if (branch != null) {
			final BranchRef2 ref = branch.getRef();
			final BranchRef2 baseRef = branch.getBaseRef();
			if (ref.isBranch() && baseRef != null) {
				return new ChangeBatch(ref, baseRef);
			}
		}

		return null;
	}
}
