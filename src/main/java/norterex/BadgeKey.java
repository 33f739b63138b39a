package norterex;

import org.jetbrains.annotations.NotNull;

/** What a tab badge shows: the agent status and the count text; equal keys share one badge image. */
record BadgeKey(@NotNull AgentStatus status, @NotNull String text) {
    @NotNull
    AgentStatus getStatus() {
        return status;
    }

    @NotNull
    String getText() {
        return text;
    }
}
