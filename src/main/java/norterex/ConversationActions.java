/*
 * Owns the primary and stop buttons for a conversation and keeps their text and enablement in line
 * with an AgentConfig. updateState picks the phase by priority (steer over resume over start) and
 * stores it, and PrimaryButton reads that phase when clicked to choose what to do.
 */
package norterex;

import com.miratra.norterex.AppContext;

import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class ConversationActions {
    private final @NotNull Action2 primaryAction;
    private final @NotNull Action2 stopAction;
    private final @Nullable String labelOverride;
    /**
     * Read by PrimaryButton at click time, so it must reflect the latest updateState call.
     */
    @NotNull ConversationPhase phase = ConversationPhase.START;

    public ConversationActions(
            final @NotNull AppContext settings,
            final @NotNull AgentManager launcher,
            final @NotNull AgentRunner handler,
            final @NotNull Supplier runSupplier,
            final @Nullable String label
    ) {
        this.labelOverride = label;
        // The initial text uses START's label unless a label override is given; updateState then
        // refreshes it.
        this.primaryAction = new PrimaryButton(this, label != null ? label : this.phase.label, runSupplier, settings, launcher, handler);
        this.stopAction = new StopButton(this, "Stop", launcher, runSupplier);
        this.updateState(null);
    }

    public @NotNull Action2 getPrimaryAction() {
        return this.primaryAction;
    }

    public @NotNull Action2 getStopAction() {
        return this.stopAction;
    }

    /**
     * Example: config with steer unavailable and resume available gives RESUME, enabled only if
     * the resume state is also enabled; a null config gives START with both buttons disabled.
     */
    public void updateState(final @Nullable AgentConfig config) {
        ActionState result;
        if (config == null) {
            this.phase = ConversationPhase.START;
            result = null;
        } else if (config.getSteerState().isAvailable()) {
            this.phase = ConversationPhase.STEER;
            result = config.getSteerState();
        } else if (config.getResumeState().isAvailable()) {
            this.phase = ConversationPhase.RESUME;
            result = config.getResumeState();
        } else {
            this.phase = ConversationPhase.START;
            result = config.getStartState();
        }

        // A fixed label override is never replaced by the phase label.
        if (this.labelOverride == null) {
            this.primaryAction.setText(this.phase.label);
            this.primaryAction.setToolTip(this.phase.label);
        }
        this.primaryAction.setEnabled(result != null && result.isAvailable() && result.isEnabled());
        // Stop depends only on the stop state's enabled flag.
        this.stopAction.setEnabled(config != null && config.getStopState().isEnabled());
    }
}
