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
	protected boolean isEnabledFor(@NotNull RepoEvent context) {
		return this.owner.context.getAgentEnvironment().getConfiguration().getAgent(this.agent).isEnabled() && resolveRunInfo(context) != null;
	}

	@Override
	protected void performAction(@NotNull RepoEvent context) {
		RunInfo info = (RunInfo) Check.notNull(resolveRunInfo(context));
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
	private static RunInfo resolveRunInfo(@NotNull RepoEvent context) {
		HistoryUi selection = context.getCommitLog();
		// The graph's selected commits and branch are used; when it selects neither, the refs
		// pane's focused ref supplies both. For example, two selected commits and no branch give
		// both ids with a null branch.
		List revisions = selection.getSelectedRows().stream().map(row -> row.getCommit().getCommitId()).toList();
		BranchSnapshot branch = selection.getBranch();
		if (!revisions.isEmpty() || branch != null) {
			return new RunInfo(revisions, branch != null ? branch.getRef() : null);
		} else {
			RefItem singleRef = context.getRefs().getSelectedItem();
			return singleRef != null && singleRef.getCommitId() != null ? new RunInfo(List.of(singleRef.getCommitId()), singleRef.getRef()) : null;
		}
	}
}
