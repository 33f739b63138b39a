/*
 * Action for the history, compact agent, refs, stashes and reflog views that puts the single
 * selected item's title, passed through SquashSupport.ensurePrefix and trimmed of trailing
 * whitespace, into the repository's commit message, then activates the owning window.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public final class CommitTextAction extends ViewActionBase {
	private final CommitMessageStore handler;

	public CommitTextAction(@NotNull CommitMessageStore handler, @NotNull StateProvider states) {
		super(states, ViewType.history, ViewType.agentCompact, ViewType.refs, ViewType.stashes, ViewType.reflog);

		this.handler = handler;
	}

	@Override
	protected boolean isApplicable(@NotNull ActionContext context, @NotNull ActionEnvironment environment) {
		// Applicable only when getSingle yields an item with a title; run relies on this and
		// asserts both with Check.notNull.
		Keyed selected = context.getSelection().getSingle();
		return selected != null && selected.getTitle() != null;
	}

	@Override
	protected void run(@NotNull ActionContext context, @NotNull ActionEnvironment environment) {
		String text = Strings.trimChars(SquashSupport.ensurePrefix(Check.notNull(Check.notNull(context.getSelection().getSingle()).getTitle())), " \t\r\n", false, true);
		this.handler.setMessage(context.getConversation(), text);
		environment.getOwner().activate();
	}
}
