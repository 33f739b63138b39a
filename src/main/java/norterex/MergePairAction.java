/*
 * Base for merge actions in the history, agentCompact and refs views. Subclasses supply findPair,
 * and the action is visible only when the base view check passes, the conversation is mergeable
 * and a pair exists. Running it merges the pair's first ref with its second through MergeExecutor,
 * using a GitMergeHandler built from the environment settings.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class MergePairAction extends ViewRefAction {
	public static Action2 createHistoryMergeAction(final StateProvider stateProvider) {
		return new HistoryMergePairAction(stateProvider);
	}

	public static Action2 createRefMergeAction(final StateProvider stateProvider) {
		return new RefMergePairAction(stateProvider);
	}

	MergePairAction(final StateProvider stateProvider) {
		super(stateProvider, ViewType.history, ViewType.agentCompact, ViewType.refs);
	}

	@Override
	protected boolean isVisible(final @NotNull ActionContext ctx, final @NotNull ActionEnvironment env) {
		if (!super.isVisible(ctx, env)) {
			return false;
		}

		final ConversationRef conversation = ctx.getConversation();
		if (!MergeSupport.isMergeable(conversation)) {
			return false;
		}

		return findPair(ctx) != null;
	}

	@Override
	protected void perform(final @NotNull ActionContext ctx, final @NotNull ActionEnvironment env) {
		final ConversationRef conversation = ctx.getConversation();
		// notNull relies on isVisible having found a pair; findPair runs again here, so the
		// selection must be unchanged since that check.
		final ChangeBatch<BranchRef2, BranchRef2> pair = Check.notNull(findPair(ctx));
		MergeExecutor.merge(conversation, pair.first, pair.second, new GitMergeHandler(env.getSettings()), env.getStatusSink());
	}

	protected abstract @Nullable ChangeBatch findPair(final @NotNull ActionContext ctx);
}
