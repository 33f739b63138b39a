package norterex;

import com.miratra.norterex.AppContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Limits a ref action to branches and tags, and runs ScopedActions on the accepted ref with the
 * tab mode and app context given at construction.
 */
public final class ConditionalRefAction extends RefAction {
	private final TabMode options;
	private final AppContext context;

	public ConditionalRefAction(final @NotNull StateProvider stateProvider, final @NotNull TabMode options, final @NotNull AppContext context) {
		super(stateProvider);

		this.options = options;
		this.context = context;
	}

	@Override
	protected boolean accepts(final @NotNull BranchSnapshot branch) {
		return findRange(branch) != null;
	}

	@Override
	protected void run(final @NotNull BranchSnapshot branch, final @NotNull ConversationRef conversation, final @NotNull ActionContext ctx, final @NotNull ActionEnvironment env) {
		ScopedActions.run(Check.notNull(findRange(branch)), conversation, env, options, context);
	}

	/**
	 * Shared by accepts and run so that both apply the same branch-or-tag test; run's notNull
	 * check relies on accepts having returned true for the same snapshot.
	 */
	private static @Nullable BranchRef2 findRange(final @NotNull BranchSnapshot branch) {
		final BranchRef2 ref = branch.getRef();
		return ref.isBranch() || ref.isTag() ? ref : null;
	}
}
