package norterex;

import org.jetbrains.annotations.NotNull;

/** Takes the runs and stored results of the Agent processes that a workflow command opens. */
public interface AgentEventHandler {
    void handleRun(@NotNull AgentRun run, @NotNull Refreshable refreshable);

    void handleResult(@NotNull ConversationRef conversation, @NotNull ConversationResult result, @NotNull Refreshable refreshable);
}
