/*
 * Adapts AgentListener to persistence: each message given to onMessage is appended to the store
 * under the run fixed at construction, and IO failures from the store propagate to the caller.
 */
package norterex;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

class AgentRunCallback implements AgentListener {
    final AgentRunStore store;
    final AgentRun run;

    AgentRunCallback(AgentRunStore store, AgentRun run) {
        this.store = store;
        this.run = run;
    }

    @Override
    public void onMessage(@NotNull OutputLine message) throws IOException {
        store.appendMessage(run, message);
    }
}
