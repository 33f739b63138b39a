/*
 * Runs BranchOperations on a list that holds only the chosen snapshot, and accepts any snapshot
 * not marked deleted.
 */
package norterex;

import java.util.Collections;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SingleRefAction extends RefAction {
	public SingleRefAction(StateProvider stateProvider) {
		super(stateProvider);
	}

	@Override
	protected boolean accepts(final @NotNull BranchSnapshot branch) {
		return !branch.isDeleted();
	}

	@Override
	protected boolean accepts(final @Nullable RefMode mode) {
		// Widens the base mode check so that DETAIL mode is accepted too, whatever the base
		// returns for it.
		return super.accepts(mode) || mode == RefMode.DETAIL;
	}

	@Override
	protected void run(final @NotNull BranchSnapshot branch, final @NotNull ConversationRef conversation, final @NotNull ActionContext ctx, final @NotNull ActionEnvironment env) {
		BranchOperations.run(Collections.singletonList(branch), conversation, env);
	}
}
