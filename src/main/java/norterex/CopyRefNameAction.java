/*
 * Copies the snapshot's ref name as text through the environment settings; with no accepts
 * override, which snapshots qualify is left to RefAction.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public final class CopyRefNameAction extends RefAction {
	public CopyRefNameAction(StateProvider stateProvider) {
		super(stateProvider);
	}

	@Override
	protected void run(final @NotNull BranchSnapshot branch, final @NotNull ConversationRef conversation, final @NotNull ActionContext ctx, final @NotNull ActionEnvironment env) {
		env.getSettings().copyText(branch.getRef().getName());
	}
}
