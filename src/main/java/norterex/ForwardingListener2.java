/*
 * Adapts session events to an AgentEventHandler. Each run update and each conversation result is
 * forwarded together with the fixed Refreshable given at construction.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

class ForwardingListener2 implements AgentSessionListener
{
    final AgentEventHandler delegate;
    final Refreshable context;

    ForwardingListener2( AgentEventHandler delegate, Refreshable context )
    {
        this.delegate = delegate;
        this.context = context;
    }

    @Override
    public void onRunUpdated( @NotNull final AgentRun agentRun )
    {
        delegate.handleRun( agentRun, context );
    }

    @Override
    public void onConversationResult( @NotNull final ConversationRef conversation, @NotNull final ConversationResult result )
    {
        delegate.handleResult( conversation, result, context );
    }
}
