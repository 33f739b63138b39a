/*
 * Builds the merge pair from the commit data's branch snapshot when its ref is a branch, pairing
 * it with the snapshot's base ref, which is passed on without a null check.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class RefMergePairAction extends MergePairAction {
	RefMergePairAction(final StateProvider stateProvider) {
		super(stateProvider);
	}

	@Override
	protected @Nullable ChangeBatch findPair(final @NotNull ActionContext ctx) {
		final BranchSnapshot branch = ctx.getCommitData().getSnapshot();
		if (branch != null) {
			final BranchRef2 ref = branch.getRef();
			if (ref.isBranch()) {
				return new ChangeBatch(ref, branch.getBaseRef());
			}
		}

		return null;
	}
}
