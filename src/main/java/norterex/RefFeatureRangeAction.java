/*
 * Supplies the feature ref for the refs variant from the commit data's branch snapshot, giving
 * null when no snapshot exists, so the range action stays hidden and disabled.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class RefFeatureRangeAction extends FeatureRangeAction {
	RefFeatureRangeAction(final StateProvider stateProvider) {
		super(stateProvider);
	}

	@Override
	protected @Nullable BranchRef2 findRef(final @NotNull ActionContext ctx) {
		final BranchSnapshot branch = ctx.getCommitData().getSnapshot();
		return branch != null ? branch.getRef() : null;
	}
}
