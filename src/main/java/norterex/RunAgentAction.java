/*
 * One-off action that runs one agent on revisions and a branch fixed at creation, instead of
 * reading the selection when executed.
 */
package norterex;

import java.util.List;

class RunAgentAction extends Action2 {
	final AgentPanelController owner;
	final Identified agent;
	final List revisions;
	final BranchRef2 filter;

	RunAgentAction(AgentPanelController owner, String name, Identified agent, List revisions, BranchRef2 filter) {
		super(name);
		this.owner = owner;
		this.agent = agent;
		this.revisions = revisions;
		this.filter = filter;
	}

	@Override
	protected void execute() {
		this.owner.listener.runAgent(this.agent, this.revisions, this.filter);
	}
}
