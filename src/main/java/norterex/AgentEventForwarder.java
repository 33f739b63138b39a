/*
 * Listener attached to each agent run. It selects the result key in the session when the run's
 * state changes or when a conversation's selection changes.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

class AgentEventForwarder implements AgentSessionListener {
	final AgentSession2 listener;

	AgentEventForwarder(AgentPanelController owner, AgentSession2 listener) {
		this.listener = listener;
	}

	@Override
	public void onRunUpdated(@NotNull AgentRun run) {
		this.listener.select(run);
	}

	@Override
	public void onConversationResult(@NotNull ConversationRef ref, @NotNull ConversationResult result) {
		this.listener.select(ref, result);
	}
}
