/*
 * Holds one immutable snapshot of a conversation's view state: content status and content,
 * composer text, store metadata, the agent and the chosen preset name, a per-action ActionState,
 * and flags for what can be edited, sent or attached. The accessors return components under other
 * names, and getPreset looks the preset name up in the agent's preset list.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The view state of a conversation: what it shows, the composer draft and which actions it offers. */
public record AgentConfig(@NotNull ContentStatus status, @NotNull ContentState content, @NotNull String message,
                          @Nullable StoreMetadata metadata, @NotNull ConversationKey draft, @NotNull String presetName,
                          @Nullable AgentRef agent, boolean hasAgent, boolean canEditOptions, boolean canSend,
                          boolean canEditPrompt, boolean canSelectPreset, @NotNull ActionState startState,
                          @NotNull ActionState resumeState, @NotNull ActionState steerState,
                          @NotNull ActionState stopState, boolean canAttach, boolean sending, boolean running,
                          boolean steerable) {
    public @NotNull ContentStatus getId() {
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

    /**
     * True when canEditOptions is set; canEditPrompt and canSend are separate flags not read here.
     */
    public boolean isEditable() {
        return canEditOptions;
    }

    public @NotNull ActionState getStartState() {
        return startState;
    }

    public @NotNull ActionState getResumeState() {
        return resumeState;
    }

    public @NotNull ActionState getSteerState() {
        return steerState;
    }

    public @NotNull ActionState getStopState() {
        return stopState;
    }

    /** The agent's preset the draft's settings are, or null when they are custom. */
    public @Nullable Preset getPreset() {
        // Takes the first of agent.presets() whose name equals presetName exactly; with no agent,
        // or no preset of that name, the result is null.
        return agent == null ? null : agent.presets().stream().filter(preset -> preset.getName().equals(presetName)).findFirst().orElse(null);
    }

    /** A run is being started. */
    public boolean isBusy() {
        return sending;
    }

    /**
     * Reports the running flag, which is kept apart from the sending flag that isBusy reports.
     */
    public boolean isLocked() {
        return running;
    }
}
