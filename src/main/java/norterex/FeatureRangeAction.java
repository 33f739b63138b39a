/*
 * Base for actions that select a feature range in the history, agentCompact and refs views.
 * Subclasses supply findRef, and the action is shown and enabled only when that ref is in the
 * context's ref set. Running it pairs the ref with the ref index entry for it, or with a ref the
 * user picks in a dialog, and submits a MergeBaseRangeSelector task. createRangeDialog builds the
 * warning tasks that the selector returns when it fails.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class FeatureRangeAction extends ViewRefAction {
	public static Action2 createHistoryRangeAction(final StateProvider stateProvider) {
		return new HistoryFeatureRangeAction(stateProvider);
	}

	public static Action2 createRefRangeAction(final StateProvider stateProvider) {
		return new RefFeatureRangeAction(stateProvider);
	}

	FeatureRangeAction(final StateProvider stateProvider) {
		super(stateProvider, ViewType.history, ViewType.agentCompact, ViewType.refs);
	}

	@Override
	protected boolean isEnabled(final @NotNull ActionContext ctx, final @Nullable ActionEnvironment env) {
		// Enabling needs both the accepts check on the parent context and hasRange.
		return accepts(ctx.getParent()) && hasRange(ctx);
	}

	@Override
	protected boolean isVisible(final @NotNull ActionContext ctx, final @NotNull ActionEnvironment env) {
		return super.isVisible(ctx, env) && hasRange(ctx);
	}

	@Override
	protected void perform(final @NotNull ActionContext ctx, final @NotNull ActionEnvironment env) {
		// notNull relies on hasRange having found a ref; findRef is called again here, so the
		// selection must be unchanged since the check.
		final BranchRef2 ref = Check.notNull(findRef(ctx));
		final RefIndex refs = ctx.getRefIndex();
		final RefItem item = refs.find(ref);
		final ConversationRef conversation = ctx.getConversation();

		if (item != null) {
			selectRange(ref, item.getRef(), conversation, env);
		} else {
			// With no index entry, the user picks a range item, and its head ref is used as the
			// base when present, otherwise its base ref.
			SelectDialogs.select("Select Feature Range", ref, refs.getAllRefs(), conversation, env, getDialogHost(), rangeItem -> selectRange(ref, rangeItem.getHead() != null ? rangeItem.getHead() : rangeItem.getBase(), conversation, env));
		}
	}

	protected abstract @Nullable BranchRef2 findRef(final @NotNull ActionContext ctx);

	private void selectRange(final @NotNull BranchRef2 featureRef, final @NotNull BranchRef2 baseRef, final @NotNull ConversationRef conversation, final @NotNull ActionEnvironment env) {
		final RepoControls sink = env.getRepoControls();
		// The merge-base lookup happens in the submitted task, not on the calling thread; the
		// repository controls are captured now for revealing the result later.
		env.getTasks().submit(new MergeBaseRangeSelector(this, conversation, featureRef, baseRef, sink));
	}

	private boolean hasRange(final @NotNull ActionContext ctx) {
		final BranchRef2 ref = findRef(ctx);
		if (ref == null) {
			return false;
		}
		// A ref that is absent from the context's ref set yields no range.
		return ctx.getRefIndex().getRefSet().contains(ref);
	}

	/**
	 * Each failure in the selector is reported under its own key, with a shared title and the
	 * given summary and details.
	 */
	static EdtTask createRangeDialog(final @NotNull String key, final @NotNull String summary, final @Nullable String details) {
		return taskHost -> ErrorDialogs.showWarning(key, "Select Feature Range", summary, details, false, taskHost);
	}
}
