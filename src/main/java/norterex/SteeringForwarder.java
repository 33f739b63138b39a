package norterex;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

// Forwards events received from the agent transport to the CodexSession.
class SteeringForwarder implements AgentListener {
    final CodexSession sink;

    SteeringForwarder(AgentTransport agentTransport, CodexSession session) {
        this.sink = session;
    }

    @Override
    public void onMessage(@NotNull OutputLine outputLine) throws IOException {
        this.sink.onProcessEvent(outputLine);
    }
}
