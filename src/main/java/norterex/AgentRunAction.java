/*
 * Shared per-agent run action that reads its targets from the action context when run. It is
 * enabled only while the agent is enabled in configuration and the context yields revisions or a
 * branch.
 */
package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class AgentRunAction extends RunActionBase {
	@NotNull
	private final Identified agent;
	final AgentPanelController owner;

	AgentRunAction(AgentPanelController owner, Identified agent) {
		super(owner.settings);
		this.owner = owner;
		this.agent = agent;
		this.contextChanged();
	}

	@Override
	protected boolean isEnabledFor(@NotNull ActionContext context, @Nullable ActionEnvironment env) {
		return this.owner.context.getAgentEnvironment().getConfiguration().getAgentConfig(this.agent).isEnabled() && resolveRunInfo(context) != null;
	}

	@Override
	protected void performAction(@NotNull ActionContext context, @Nullable ActionEnvironment environment) {
		RunInfo info = Check.notNull(resolveRunInfo(context));
		this.owner.listener.runAgent(this.agent, info.getRevisions(), info.getFilter());
	}

	/**
	 * Called from the controller's dispose to clear the action and disable it.
	 */
	final void refreshState() {
		this.clear();
		this.setEnabled(false);
	}

	@Nullable
	private static RunInfo resolveRunInfo(@NotNull ActionContext context) {
		FocusState state = context.getState();
		// When focus is neither none nor multiple, the selection's commits and branch are used;
		// otherwise the focus state's single ref supplies both. For example, two selected commits
		// and no branch give both ids with a null branch.
		if (!state.isNone() && !state.isMultiple()) {
			SelectionState selection = context.getSelection();
			List revisions = selection.getNodes().stream().map(GraphNode::getCommitId).toList();
			BranchSnapshot branch = selection.getBranch();
			return revisions.isEmpty() && branch == null ? null : new RunInfo(revisions, branch != null ? branch.getBranchRef() : null);
		} else {
			RefItem singleRef = state.getRef();
			return singleRef != null ? new RunInfo(List.of(singleRef.getCommitId()), singleRef.getBranchRef()) : null;
		}
	}
}
