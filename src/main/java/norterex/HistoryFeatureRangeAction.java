/*
 * Supplies the feature ref for the history variant from the primary selected item, giving null
 * when nothing is selected, so the action stays hidden and disabled.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class HistoryFeatureRangeAction extends FeatureRangeAction {
	HistoryFeatureRangeAction(final StateProvider stateProvider) {
		super(stateProvider);
	}

	@Override
	protected @Nullable BranchRef2 findRef(final @NotNull ActionContext ctx) {
		final RefItem item = ctx.getSelection().getPrimaryItem();
		return item != null ? item.getRef() : null;
	}
}
