/*
 * Passes each output line to the query state first, so completion is recorded before the wrapped
 * listener sees the line.
 */
package norterex;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

class ForwardingSteeringListener implements AgentListener
{
	final QueryState state;
	final AgentListener delegate;

	ForwardingSteeringListener(QueryState state, AgentListener delegate)
	{
		this.state = state;
		this.delegate = delegate;
	}

	@Override
	public void onMessage(@NotNull OutputLine message) throws IOException
	{
		state.consume(message);
		delegate.onMessage(message);
	}
}
