package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The view state of a conversation: what it shows, the composer draft and which actions it offers. */
public record AgentConfig(@NotNull ContentStatus status, @NotNull ContentState content, @NotNull String message,
                          @Nullable StoreMetadata metadata, @NotNull ConversationKey draft, @NotNull String presetName,
                          @Nullable AgentRef agent, boolean hasAgent, boolean canEditOptions, boolean canSend,
                          boolean canEditPrompt, boolean canSelectPreset, @NotNull ActionState startAction,
                          @NotNull ActionState resumeAction, @NotNull ActionState steerAction,
                          @NotNull ActionState stopAction, boolean canAttach, boolean sending, boolean running,
                          boolean steerable) {
    public @NotNull ContentStatus getSessionKey() {
        return status;
    }

    public @NotNull ContentState getContentState() {
        return content;
    }

    public @Nullable StoreMetadata getStoreMetadata() {
        return metadata;
    }

    public @NotNull ConversationKey getConversationKey() {
        return draft;
    }

    public @Nullable AgentRef getAgent() {
        return agent;
    }

    /** A run is being started. */
    public boolean isBusy() {
        return sending;
    }

    public boolean isLocked() {
        return running;
    }
}
