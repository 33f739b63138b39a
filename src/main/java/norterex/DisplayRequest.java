package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** What the output view's model is built from: the conversation, its agent's operations and the branch it runs on. */
record DisplayRequest(@NotNull RunTranscript conversation, @NotNull AgentSessionOperations agentOps, @Nullable String branch) {
}
