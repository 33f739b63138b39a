/*
 * Restricts a ref action to branch and tag snapshots and, when run, hands the snapshot's ref, the
 * conversation, the triggering event, the environment and the dialog host to RefActions.run.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public final class BranchOrTagAction extends RefAction {
	public BranchOrTagAction(StateProvider stateProvider) {
		super(stateProvider);
	}

	@Override
	protected boolean accepts(final @NotNull BranchSnapshot branch) {
		final BranchRef2 ref = branch.getRef();
		return ref.isBranch() || ref.isTag();
	}

	@Override
	protected void run(final @NotNull BranchSnapshot branch, final @NotNull ConversationRef conversation, final @NotNull ActionContext ctx, final @NotNull ActionEnvironment env) {
		RefActions.run(branch.getRef(), conversation, ctx.getEvent(), env, getDialogHost());
	}
}
