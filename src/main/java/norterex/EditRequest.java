package norterex;

import org.jetbrains.annotations.Nullable;

/** The model settings of an Agent run; {@code null} values fall back to the agent's defaults. */
public record EditRequest(@Nullable String model, @Nullable String reasoningEffort, @Nullable String serviceTier,
                          @Nullable Integer contextWindow) {
    public @Nullable String getModel() {
        return model;
    }

    public @Nullable String getReasoningEffort() {
        return reasoningEffort;
    }

    public @Nullable String getEffort() {
        return reasoningEffort;
    }

    public @Nullable String effort() {
        return reasoningEffort;
    }

    public @Nullable String getServiceTier() {
        return serviceTier;
    }

    public @Nullable Integer getContextWindow() {
        return contextWindow;
    }
}
