/*
 * Each with method copies every component and replaces one, so callers chain them to build the
 * next state. initial and ofMessage give a state with no agent, the shared empty draft and every
 * flag cleared. of starts from an agent and draft, then sets the preset name from
 * AgentSessionController.describeOption. Only withDraft changes generation, and only when the new
 * draft differs from the current one.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The state behind a conversation view: what it shows, the agent and run, the composer draft (its generation counts the
 * draft's changes), a run being sent, and a steering message waiting for the run to take it.
 */
record SessionState(@NotNull ContentStatus status, @NotNull String message, @Nullable AgentRef agent,
                    @Nullable StoreMetadata metadata, @NotNull ConversationKey draft, @NotNull String presetName,
                    boolean resumable, boolean running, boolean succeeded, boolean failed, boolean sending, long requestId,
                    boolean draftEdited, @Nullable SteerRequest pendingSteer, boolean steerAcknowledged, long generation) {
    /**
     * One shared instance, with empty text and an EditRequest of all nulls, so every state made by
     * ofMessage holds the same draft.
     */
    private static final ConversationKey EMPTY_DRAFT = new ConversationKey("", new EditRequest(null, null, null, null));

    /**
     * Status 0 in the EMPTY content state, with an empty message and nothing else set.
     */
    static @NotNull SessionState initial() {
        return ofMessage(new ContentStatus(0L, ContentState.EMPTY, null), "");
    }

    static @NotNull SessionState ofMessage(@NotNull ContentStatus status, @NotNull String message) {
        return new SessionState(status, message, null, null, EMPTY_DRAFT, "", false, false, false, false, false, 0L, false,
                                null, false, 0L);
    }

    static @NotNull SessionState of(@NotNull ContentStatus status, @NotNull AgentRef agent, @Nullable StoreMetadata metadata,
                                    @NotNull ConversationKey draft, boolean resumable, boolean running, boolean succeeded,
                                    boolean failed) {
        // Sending, requestId, draftEdited, the steer fields and generation start cleared; the
        // preset name is filled afterwards through withPresetName, which leaves generation at 0.
        return new SessionState(status, "", agent, metadata, draft, "", resumable, running, succeeded,
                                failed, false, 0L, false, null, false, 0L).withPresetName(AgentSessionController.describeOption(agent, draft.options()));
    }

    @NotNull ContentState content() {
        return status.state();
    }

    /** A steering message the run took, to go on with once the turn ends. */
    boolean steerQueued() {
        // Needs both a pending steer and its acknowledgement; a steer that is pending but not yet
        // acknowledged gives false.
        return pendingSteer != null && steerAcknowledged;
    }

    /**
     * Reads the resumable component alone; the run flags play no part.
     */
    boolean resumeQueued() {
        return resumable;
    }

    boolean acceptsSteering() {
        // Only LIVE content takes steering; the running flag alone doesn't make a state accept it.
        return content() == ContentState.LIVE;
    }

    @NotNull SessionState withAgent(@NotNull AgentRef value) {
        return new SessionState(status, message, value, metadata, draft, presetName, resumable, running, succeeded, failed,
                                sending, requestId, draftEdited, pendingSteer, steerAcknowledged, generation);
    }

    @NotNull SessionState withDraft(@NotNull ConversationKey value) {
        return new SessionState(status, message, agent, metadata, value, presetName, resumable, running, succeeded, failed,
                                sending, requestId, draftEdited, pendingSteer, steerAcknowledged,
                                value.equals(draft) ? generation : generation + 1);
    }

    @NotNull SessionState withPresetName(@NotNull String value) {
        return new SessionState(status, message, agent, metadata, draft, value, resumable, running, succeeded, failed,
                                sending, requestId, draftEdited, pendingSteer, steerAcknowledged, generation);
    }

    @NotNull SessionState withMetadata(@Nullable StoreMetadata value) {
        return new SessionState(status, message, agent, value, draft, presetName, resumable, running, succeeded, failed,
                                sending, requestId, draftEdited, pendingSteer, steerAcknowledged, generation);
    }

    @NotNull SessionState withResumable(boolean value) {
        return new SessionState(status, message, agent, metadata, draft, presetName, value, running, succeeded, failed,
                                sending, requestId, draftEdited, pendingSteer, steerAcknowledged, generation);
    }

    /**
     * Replaces all three run flags together, so a caller passes the full set each time.
     */
    @NotNull SessionState withRunFlags(boolean isRunning, boolean isSucceeded, boolean isFailed) {
        return new SessionState(status, message, agent, metadata, draft, presetName, resumable, isRunning, isSucceeded,
                                isFailed, sending, requestId, draftEdited, pendingSteer, steerAcknowledged, generation);
    }

    @NotNull SessionState withSending(boolean value) {
        return new SessionState(status, message, agent, metadata, draft, presetName, resumable, running, succeeded, failed,
                                value, requestId, draftEdited, pendingSteer, steerAcknowledged, generation);
    }

    /**
     * Every other with method carries requestId over unchanged; only this one replaces it.
     */
    @NotNull SessionState withRequestId(long value) {
        return new SessionState(status, message, agent, metadata, draft, presetName, resumable, running, succeeded, failed,
                                sending, value, draftEdited, pendingSteer, steerAcknowledged, generation);
    }

    @NotNull SessionState withDraftEdited(boolean value) {
        return new SessionState(status, message, agent, metadata, draft, presetName, resumable, running, succeeded, failed,
                                sending, requestId, value, pendingSteer, steerAcknowledged, generation);
    }

    /**
     * Leaves steerAcknowledged as it was, so a caller that clears or replaces the steer sets that
     * flag in a separate call.
     */
    @NotNull SessionState withPendingSteer(@Nullable SteerRequest value) {
        return new SessionState(status, message, agent, metadata, draft, presetName, resumable, running, succeeded, failed,
                                sending, requestId, draftEdited, value, steerAcknowledged, generation);
    }

    @NotNull SessionState withSteerAcknowledged(boolean value) {
        return new SessionState(status, message, agent, metadata, draft, presetName, resumable, running, succeeded, failed,
                                sending, requestId, draftEdited, pendingSteer, value, generation);
    }
}
