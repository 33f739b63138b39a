package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * An agent as the composer offers it: its type, presets and default settings, what its configuration supports, whether
 * it can run now, and the prompts recently launched with it.
 */
public record AgentRef(@NotNull Identified provider, @NotNull List<Preset> presets, @NotNull EditRequest defaultOptions,
                       boolean supportsNew, boolean supportsResume, boolean supportsNote, boolean supportsCount,
                       boolean ready, @NotNull List<String> recentPrompts, @NotNull List<ReplyRequest> replies) {
    static @NotNull AgentRef of(@NotNull AgentConfig2 config, boolean ready, @NotNull List<String> recentPrompts) {
        return new AgentRef(config.getType(), List.copyOf(config.getPresets()), config.getDefaultPreset().getSettings(),
                            config.hasArguments(RunMode.NEW), config.hasArguments(RunMode.RESUME),
                            !config.getServiceTiers().isEmpty(), !config.getContextWindowOptions().isEmpty(), ready,
                            List.copyOf(recentPrompts), (List<ReplyRequest>) config.getGlobalPrompts());
    }

    public @NotNull Identified getProvider() {
        return provider;
    }

    /** The prompts recently launched with the agent, as the prompts menu offers them again. */
    @NotNull List<OverrideRequest> getOverrides() {
        return recentPrompts.stream().map(OverrideRequest::new).toList();
    }

    /** The prompts saved as global prompts of the agent, with their model settings. */
    @NotNull List<ReplyRequest> getReplies() {
        return replies;
    }

    boolean supports(@NotNull RunMode mode) {
        return mode == RunMode.RESUME ? supportsResume : supportsNew;
    }

    /** Every run takes messages while it runs ({@link AgentRun#steer}). */
    boolean supportsSteering() {
        return true;
    }
}
