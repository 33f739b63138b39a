/*
 * Holds one agent panel's session state and turns UI calls and backend callbacks into UpdateResult
 * values. Each value carries the new view state, a list of effect requests and whether the view
 * changed. Every state change goes through replaceState, which swaps in the new SessionState and
 * compares the derived AgentConfig before and after; calls that change nothing go through emit,
 * whose flag is false. Three counters issue ids for statuses, run requests and steer requests.
 * Callbacks such as finishSession, resolveTurn and acceptResult return without change when their
 * ids, status or generation no longer match. The dirty flag marks draft edits that still wait for
 * a FetchEffect from flushPending.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class AgentSessionController {
    /**
     * Each counter starts at 1 and only grows: sessionCounter stamps every ContentStatus,
     * requestCounter every RunRequest and eventCounter every SteerRequest. So the request id 0
     * that finishSession sets matches no issued request.
     */
    private long sessionCounter = 1L;
    private long requestCounter = 1L;
    private long eventCounter = 1L;

    @NotNull
    private SessionState state = SessionState.initial();
    /**
     * Set when a normal edit changes the resolved draft. It is cleared by flushPending,
     * acceptResult, a run starting in applyLiveUpdate, and by replaceState whenever the status
     * changes.
     */
    private boolean dirty;

    @NotNull
    public AgentConfig getViewState() {
        return toViewState(state);
    }

    /**
     * Moves to another agent while keeping the draft text, then re-resolves the options against
     * the new agent's defaults and recomputes the preset label. Nothing happens when no agent is
     * set yet or the agent is the same.
     */
    @NotNull
    public UpdateResult switchSession(@NotNull AgentRef nextAgent) {
        AgentRef currentAgent = state.agent();
        if (currentAgent == null || currentAgent.equals(nextAgent)) {
            return emit(List.of());
        }
        // Check.isTrue is given whether both agents share a provider, since a switch stays within
        // one provider.
        Check.isTrue(currentAgent.provider().equals(nextAgent.provider()));
        ConversationKey draft = resolveDraftKey(nextAgent, state.draft());
        return publish(state.withAgent(nextAgent).withDraft(draft).withPresetName(describeOption(nextAgent, draft.options())));
    }

    boolean hasPending() {
        return state.pendingSteer() != null;
    }

    /**
     * Unsent steering text also counts as a change, through draftEdited, even while dirty is
     * false.
     */
    boolean hasChanges() {
        return dirty || state.draftEdited();
    }

    /**
     * Like the other message screens, this builds a fresh status with a new counter value, so
     * replaceState also clears dirty.
     */
    @NotNull
    public UpdateResult showEmptyState(boolean hasSelection) {
        return publish(SessionState.ofMessage(newStatus(ContentState.EMPTY, null),
            hasSelection ? "Select an Agent session to inspect it here." : "Start new Agents directly from the Graph."));
    }

    @NotNull
    public UpdateResult showLoading() {
        return publish(SessionState.ofMessage(newStatus(ContentState.LOADING, null), "Loading Agent session"));
    }

    @NotNull
    public UpdateResult showUnavailable(@NotNull String title, @Nullable String message) {
        return publish(SessionState.ofMessage(newStatus(ContentState.UNAVAILABLE, null), joinMessage(title, message)));
    }

    @NotNull
    public UpdateResult startCompose(@NotNull AgentRef agent, @NotNull ConversationKey desired) {
        ConversationKey draft = resolveDraftKey(agent, desired);
        return publish(SessionState.of(newStatus(ContentState.COMPOSE, null), agent, null, draft, false, false, false, false));
    }

    /**
     * The draft is chosen in this order: a running snapshot supplies its own prompt and options;
     * otherwise a preserved draft from the caller wins; otherwise resolveDraftWith applies, which
     * gives an empty prompt when the snapshot has a conversation id and the snapshot's prompt when
     * it has none.
     */
    @NotNull
    public UpdateResult showLive(@NotNull AgentRef agent,
                                 @NotNull SnapshotRef snapshot,
                                 long retrievedAt,
                                 @Nullable String notice,
                                 @Nullable ConversationKey preserved) {
        ConversationKey draft = snapshot.running()
            ? resolveDraft(agent, snapshot.prompt(), snapshot.options())
            : preserved != null
            ? resolveDraftKey(agent, preserved)
            : resolveDraftWith(agent, snapshot.conversationId(), snapshot.prompt(), snapshot.options());
        return publish(SessionState.of(newStatus(ContentState.LIVE, snapshot.sessionId()),
            agent,
            StoreMetadata.of(snapshot, retrievedAt, notice),
            draft,
            snapshot.conversationId() != null,
            snapshot.running(),
            snapshot.succeeded(),
            snapshot.failed()));
    }

    /**
     * Works like showLive, but all run flags are false. When the LIVE view of the same session is
     * shown and no draft is preserved, the current draft is kept so typed text survives the switch
     * to STORED.
     */
    @NotNull
    public UpdateResult showStored(@NotNull AgentRef agent,
                                   @NotNull StoredRef snapshot,
                                   long retrievedAt,
                                   @Nullable String notice,
                                   @Nullable ConversationKey preserved) {
        ConversationKey draft = preserved != null
            ? resolveDraftKey(agent, preserved)
            : state.content() == ContentState.LIVE && Objects.equals(state.status().sessionId(), snapshot.sessionId())
            ? state.draft()
            : resolveDraftWith(agent, snapshot.conversationId(), snapshot.prompt(), snapshot.options());
        return publish(SessionState.of(newStatus(ContentState.STORED, snapshot.sessionId()),
            agent,
            StoreMetadata.of(snapshot, retrievedAt, notice),
            draft,
            snapshot.conversationId() != null,
            false,
            false,
            false));
    }

    /**
     * Returns without change when there is no metadata, or when its retrievedAt and notice already
     * equal the two arguments. Otherwise the metadata is replaced by the result of its update
     * call.
     */
    @NotNull
    public UpdateResult updateTurnState(long activeTurnId, @Nullable String activeEntryId) {
        if (state.metadata() == null) {
            return emit(List.of());
        }
        if (state.metadata().retrievedAt() == activeTurnId && Objects.equals(state.metadata().notice(), activeEntryId)) {
            return emit(List.of());
        }
        return publish(state.withMetadata(state.metadata().update(activeTurnId, activeEntryId)));
    }

    /**
     * Applies only while the STORED view of this same session is shown; metadata and resumable are
     * refreshed and the draft is left alone.
     */
    @NotNull
    public UpdateResult updateStoredEntry(@NotNull StoredRef snapshot, long retrievedAt, @Nullable String notice) {
        if (state.content() != ContentState.STORED || !Objects.equals(state.status().sessionId(), snapshot.sessionId())) {
            return emit(List.of());
        }
        return publish(state.withMetadata(StoreMetadata.of(snapshot, retrievedAt, notice)).withResumable(snapshot.conversationId() != null));
    }

    /**
     * Applies only to the LIVE view of the same session and keeps the retrievedAt and notice of
     * the current metadata. The two flags compare the old and new running value: false to true
     * takes the first branch, true to false the second, and an unchanged value only refreshes
     * metadata and run flags.
     */
    @NotNull
    public UpdateResult applyLiveUpdate(@NotNull SnapshotRef snapshot) {
        if (state.content() != ContentState.LIVE || !Objects.equals(state.status().sessionId(), snapshot.sessionId())) {
            return emit(List.of());
        }
        AgentRef agent = Check.notNull(state.agent());
        var completed = !state.running() && snapshot.running();
        var interrupted = state.running() && !snapshot.running();
        var refreshed = Check.notNull(state.metadata());
        SessionState next = state.withMetadata(StoreMetadata.of(snapshot, refreshed.retrievedAt(), refreshed.notice()))
            .withResumable(snapshot.conversationId() != null)
            .withRunFlags(snapshot.running(), snapshot.succeeded(), snapshot.failed());
        // The run has just started, so the draft takes the snapshot's prompt and options, and any
        // pending steer or unsent edit is dropped.
        if (completed) {
            dirty = false;
            ConversationKey draft = resolveDraft(agent, snapshot.prompt(), snapshot.options());
            next = next.withDraft(draft).withPresetName(describeOption(agent, draft.options())).withDraftEdited(false).withPendingSteer(null).withSteerAcknowledged(false);
        } else if (interrupted) {
            // The run has just stopped. With no pending steer, the draft is reset only while its
            // prompt still equals the snapshot's prompt, so text typed since then is kept. For
            // example, draft "fix tests" with snapshot prompt "fix tests" and a conversation id
            // becomes an empty prompt.
            if (state.pendingSteer() == null) {
                if (state.draft().prompt().equals(snapshot.prompt())) {
                    ConversationKey draft = resolveDraftWith(agent, snapshot.conversationId(), snapshot.prompt(), snapshot.options());
                    next = next.withDraft(draft).withPresetName(describeOption(agent, draft.options()));
                }
                next = next.withDraftEdited(false);
            } else if (state.steerQueued()) {
                // A queued steer resumes only if the generation is still the one it was made with
                // and the run succeeded; otherwise it is dropped.
                if (state.generation() != Check.notNull(state.pendingSteer()).generation() || !snapshot.succeeded()) {
                    next = next.withDraftEdited(false).withPendingSteer(null).withSteerAcknowledged(false);
                } else {
                    return resumeTurn(next);
                }
            } else {
                next = next.withDraftEdited(false);
            }
        }
        return publish(next);
    }

    @NotNull
    public UpdateResult changeText(@NotNull String description) {
        return changeDraft(new ConversationKey(description, state.draft().options()));
    }

    @NotNull
    public UpdateResult changeOptions(@NotNull EditRequest nextOptions) {
        return changeDraft(new ConversationKey(state.draft().prompt(), nextOptions));
    }

    /**
     * Every draft edit ends here, normalized through resolveDraftKey. While a steering-capable
     * agent runs, the text is steering input: draftEdited is set, dirty is left as is, and a
     * queued steer is dropped because its text is now out of date. Otherwise dirty becomes true
     * when the resolved draft differs, and it stays true until flushed.
     */
    @NotNull
    public UpdateResult changeDraft(@NotNull ConversationKey desired) {
        if (state.agent() == null) {
            return emit(List.of());
        }
        ConversationKey draft = resolveDraftKey(Check.notNull(state.agent()), desired);
        AgentRef agent = Check.notNull(state.agent());
        SessionState next = state.withDraft(draft).withPresetName(describeOption(agent, draft.options()));
        if (isFinished(next)) {
            next = next.withDraftEdited(true).withSteerAcknowledged(false);
            if (state.steerQueued()) {
                next = next.withPendingSteer(null);
            }
            return publish(next);
        }
        dirty |= !draft.equals(state.draft());
        return publish(next);
    }

    /**
     * Works only while editable and only for a preset the agent lists. The name is set straight
     * from the chosen preset rather than through describeOption, so it shows even when an earlier
     * preset has the same settings.
     */
    @NotNull
    public UpdateResult selectOption(@NotNull Preset preset) {
        AgentRef agent = state.agent();
        if (agent == null || !isEditable(state)) {
            return emit(List.of());
        }
        var knownPreset = agent.presets().contains(preset);
        if (!knownPreset) {
            return emit(List.of());
        }
        var nextKey = new ConversationKey(state.draft().prompt(), resolveOptions(agent, preset.getSettings()));
        SessionState next = state.withDraft(nextKey).withPresetName(preset.getName());
        dirty |= !nextKey.equals(state.draft());
        return publish(next);
    }

    @NotNull
    public UpdateResult flushPending() {
        if (!dirty) {
            return emit(List.of());
        }
        dirty = false;
        // Check.notNull needs deriveEffect to return an effect, which happens only with an agent
        // and either a COMPOSE view or a LIVE or STORED view that has a session id.
        return emit(List.of(Check.notNull(deriveEffect(state))));
    }

    @NotNull
    public UpdateResult changeName(@NotNull OverrideRequest overrideName) {
        return changeText(overrideName.text());
    }

    /**
     * During a steerable run only the new prompt is taken and the current options stay; otherwise
     * the request's settings are resolved and applied as well.
     */
    @NotNull
    public UpdateResult changePlacement(@NotNull ReplyRequest nextPlacement) {
        AgentRef agent = state.agent();
        if (agent == null) {
            return emit(List.of());
        }
        UpdateResult changeResult = changeDraft(isFinished(state)
            ? new ConversationKey(nextPlacement.prompt(), state.draft().options())
            : new ConversationKey(nextPlacement.prompt(), resolveOptions(agent, nextPlacement.settings())));
        return changeResult;
    }

    /**
     * Ends the sending phase only for the callback of the latest run request, since both status
     * and request id must match; the id is then reset to 0.
     */
    @NotNull
    public UpdateResult finishSession(@NotNull ContentStatus sessionId, long turnId) {
        if (!state.status().equals(sessionId) || state.requestId() != turnId) {
            return emit(List.of());
        }
        return publish(state.withSending(false).withRequestId(0L));
    }

    /**
     * A result for another status is ignored. If the generation moved on since the request, a
     * FetchEffect for the current draft is emitted. Otherwise a COMPOSE view is reset to an empty
     * prompt with the agent's default options.
     */
    @NotNull
    public UpdateResult acceptResult(@NotNull RunRequest request, @NotNull AgentRef agent) {
        if (!state.status().equals(request.status())) {
            return emit(List.of());
        }
        dirty = false;
        if (state.generation() != request.generation()) {
            return emit(List.of(Check.notNull(deriveEffect(state))));
        }
        if (state.content() == ContentState.COMPOSE) {
            return startCompose(agent, new ConversationKey("", agent.defaultOptions()));
        }
        return emit(List.of());
    }

    @NotNull
    public UpdateResult refresh() {
        return startRequest(state);
    }

    /**
     * Emits a StopRequest only while running with a known session id; the state changes only when
     * a later live update reports the stop.
     */
    @NotNull
    public UpdateResult stop() {
        if (!state.running() || state.status().sessionId() == null) {
            return emit(List.of());
        }
        return emit(List.of(new StopRequest(state.status())));
    }

    /**
     * Sends the edited draft as steering text into the running turn. The prompt moves into a
     * SteerRequest with a new event id and the current generation, and the draft prompt is cleared
     * while its options stay. The request is kept as pending and is also returned as an effect.
     */
    @NotNull
    public UpdateResult submit() {
        if (!isRetryable(state)) {
            return emit(List.of());
        }
        var turnId = eventCounter++;
        var prompt = state.draft().prompt();
        var consumed = state.withDraft(new ConversationKey("", state.draft().options())).withDraftEdited(false);
        var steer = new SteerRequest(turnId, consumed.status(), prompt, consumed.generation());
        var next = consumed.withPendingSteer(steer).withSteerAcknowledged(false);
        return replaceState(next, List.of(steer));
    }

    /**
     * Handles the answer for the pending steer and ignores any other id. An interruption or a
     * generation change drops the steer, and only an interruption at the same generation also
     * clears draftEdited. An accepted steer stays acknowledged while the run goes on; once the run
     * has stopped it resumes if resumeQueued holds, and is dropped otherwise.
     */
    @NotNull
    public UpdateResult resolveTurn(long turnId, boolean interrupted) {
        SteerRequest pending = state.pendingSteer();
        if (pending == null || pending.id() != turnId) {
            return emit(List.of());
        }
        if (interrupted || state.generation() != pending.generation()) {
            SessionState next = state.withPendingSteer(null).withSteerAcknowledged(false);
            if (interrupted && state.generation() == pending.generation()) {
                next = next.withDraftEdited(false);
            }
            return publish(next);
        }
        SessionState resolved = state.withSteerAcknowledged(true);
        if (state.running()) {
            return publish(resolved);
        }
        return state.resumeQueued() ? resumeTurn(resolved) : publish(resolved.withPendingSteer(null).withSteerAcknowledged(false));
    }

    /**
     * Checks run in this order: sendable, resume support, mode support, then a non-blank prompt,
     * so a missing resume setup is reported before a missing prompt. Only when all pass is the
     * state marked as sending with a new request id, and a RunRequest with the stripped prompt is
     * emitted.
     */
    @NotNull
    private UpdateResult startRequest(@NotNull SessionState current) {
        if (!isSendable(current)) {
            return emit(List.of());
        }
        AgentRef agent = Check.notNull(current.agent());
        RunMode mode = current.resumable() ? RunMode.RESUME : RunMode.NEW;
        if (mode == RunMode.RESUME && !agent.supportsResume()) {
            return emit(List.of(new SetupIssueReport(current.status(), ClaudeSetupIssue.RESUME_NOT_CONFIGURED)));
        }
        if (!agent.supports(mode)) {
            return emit(List.of());
        }
        var prompt = trimOrNull(current.draft().prompt());
        if (prompt == null) {
            return emit(List.of(new SetupIssueReport(current.status(), ClaudeSetupIssue.PROMPT_MISSING)));
        }
        var turnId = requestCounter++;
        SessionState next = current.withSending(true).withRequestId(turnId);
        return replaceState(next,
            List.of(new RunRequest(turnId,
                next.status(),
                mode,
                prompt,
                next.draft().options(),
                next.generation())));
    }

    /**
     * Puts the pending steer's text back into the draft and clears the steer fields. A resumable
     * session starts a RESUME request at once; otherwise the text waits in the draft.
     */
    @NotNull
    private UpdateResult resumeTurn(@NotNull SessionState current) {
        SteerRequest pending = Check.notNull(current.pendingSteer());
        SessionState next = current.withDraft(new ConversationKey(pending.prompt(), current.draft().options()))
            .withPendingSteer(null)
            .withSteerAcknowledged(false)
            .withDraftEdited(false);
        return next.resumable() ? startRequest(next) : publish(next);
    }

    @NotNull
    private UpdateResult publish(@NotNull SessionState updated) {
        return replaceState(updated, List.of());
    }

    /**
     * The effects are copied into a new list for the result. A status change clears dirty because
     * the pending edits belonged to the old content.
     */
    @NotNull
    private UpdateResult replaceState(@NotNull SessionState updated, @NotNull List effects) {
        AgentConfig beforeChange = toViewState(state);
        if (!state.status().equals(updated.status())) {
            dirty = false;
        }
        state = updated;
        AgentConfig afterChange = toViewState(updated);
        return new UpdateResult(afterChange, new ArrayList<>(effects), !beforeChange.equals(afterChange));
    }

    /**
     * Leaves the state alone and reports no view change, whatever effects it carries.
     */
    @NotNull
    private UpdateResult emit(@NotNull List effects) {
        return new UpdateResult(toViewState(state), new ArrayList<>(effects), false);
    }

    @NotNull
    private ContentStatus newStatus(@NotNull ContentState state, @Nullable String notice) {
        return new ContentStatus(sessionCounter++, state, notice);
    }

    /**
     * Returns null with no agent, for message views, and for a LIVE or STORED view without a
     * session id. The effect pairs the draft prompt and options with the provider id.
     */
    @Nullable
    private static FetchEffect deriveEffect(@NotNull SessionState current) {
        if (current.agent() == null) {
            return null;
        }
        FetchTarget kind = switch (current.content()) {
            case EMPTY, LOADING, UNAVAILABLE -> null;
            case COMPOSE -> FetchTarget.compose();
            case LIVE, STORED -> current.status().sessionId() == null
                ? null
                : FetchTarget.of(current.content(), current.status().sessionId());
        };
        if (kind == null) {
            return null;
        }
        AgentRef agent = Check.notNull(current.agent());
        return new FetchEffect(kind,
            new ConversationMeta(current.draft().prompt(),
                agent.provider().getId(),
                current.draft().options()));
    }

    /**
     * Derives every control flag from the state. canCreateNewInternal needs an agent while neither
     * running nor sending, and canCreateNew needs a running steering-capable agent, so the two
     * never hold together. The first two ActionState pairs split on resumable and share canSend,
     * and the last pair is true exactly while running.
     */
    @NotNull
    private static AgentConfig toViewState(@NotNull SessionState current) {
        AgentRef agent = current.agent();
        boolean hasAgent = agent != null;
        boolean canCreateNewInternal = hasAgent && !current.running() && !current.sending();
        boolean canSend = isSendable(current);
        boolean canCreateNew = current.running() && agent != null && agent.supportsSteering();
        boolean canCreateNewOrResume = canCreateNewInternal || canCreateNew;
        boolean canRetry = isRetryable(current);
        boolean canEditOptions = hasAgent && canCreateNewOrResume;
        return new AgentConfig(current.status(),
            current.content(),
            current.message(),
            current.metadata(),
            current.draft(),
            current.presetName(),
            agent,
            hasAgent,
            canEditOptions,
            canCreateNewOrResume,
            canCreateNewInternal,
            canCreateNewOrResume,
            new ActionState(!current.running() && !current.resumable(), canSend),
            new ActionState(!current.running() && current.resumable(), canSend),
            new ActionState(canCreateNew, canRetry),
            new ActionState(current.running(), current.running()),
            canCreateNewOrResume,
            current.sending(),
            current.running(),
            isFinished(current));
    }

    /**
     * Also requires agent.ready(), so an agent that is set but not ready cannot send.
     */
    private static boolean isSendable(@NotNull SessionState current) {
        AgentRef agent = current.agent();
        return agent != null && !current.running() && !current.sending() && agent.ready();
    }

    /**
     * Every condition must hold for submit. For example, a steerable run with draftEdited set, no
     * pending steer and a prompt of only spaces still fails the blank check.
     */
    private static boolean isRetryable(@NotNull SessionState current) {
        return isFinished(current)
            && current.acceptsSteering()
            && current.draftEdited()
            && current.pendingSteer() == null
            && trimOrNull(current.draft().prompt()) != null;
    }

    private static boolean isEditable(@NotNull SessionState current) {
        return current.agent() != null
            && !current.running()
            && !current.sending();
    }

    /**
     * True while running with an agent that supports steering; edits and submit then treat the
     * draft as steering text.
     */
    private static boolean isFinished(@NotNull SessionState current) {
        AgentRef agent = current.agent();
        return current.running() && agent != null && agent.supportsSteering();
    }

    @NotNull
    private static ConversationKey resolveDraft(@NotNull AgentRef agent, @NotNull String prompt, @NotNull EditRequest fallbackOptions) {
        return new ConversationKey(prompt, resolveOptions(agent, fallbackOptions));
    }

    /**
     * With a non-null title, the conversation id at its call sites, the prompt is left empty for a
     * follow-up; without one the given prompt is kept.
     */
    @NotNull
    private static ConversationKey resolveDraftWith(@NotNull AgentRef agent,
                                                    @Nullable String title,
                                                    @NotNull String prompt,
                                                    @NotNull EditRequest fallbackOptions) {
        return title != null
            ? new ConversationKey("", resolveOptions(agent, fallbackOptions))
            : resolveDraft(agent, prompt, fallbackOptions);
    }

    @Nullable
    private static String trimOrNull(@NotNull String value) {
        return Strings.emptyToNull(Strings.strip(value, " \t\r\n", true, true));
    }

    @Nullable
    private static String trimValue(@NotNull String value) {
        return Strings.emptyToNull(Strings.strip(value, " \t\r\n", true, true));
    }

    /**
     * A null or blank effort falls back to the agent's default effort, which Check.notNull
     * requires to be set.
     */
    @NotNull
    private static String resolveTitle(@NotNull AgentRef agent, @Nullable String candidate) {
        String trimmed = Strings.emptyToNull(Strings.strip(candidate, " \t\r\n", true, true));
        return trimmed != null ? trimmed : Check.notNull(agent.defaultOptions().effort());
    }

    @Nullable
    private static String trimIfEnabled(@NotNull AgentRef agent, @Nullable String candidate) {
        if (!agent.supportsNote()) {
            return null;
        }
        return Strings.emptyToNull(Strings.strip(candidate, " \t\r\n", true, true));
    }

    @Nullable
    private static Integer resolveCount(@NotNull AgentRef agent, @Nullable Integer candidate) {
        return agent.supportsCount() ? candidate : null;
    }

    /**
     * Fills gaps from the agent: a null model takes the default model, effort goes through
     * resolveTitle, serviceTier is kept only when supportsNote, and contextWindow only when
     * supportsCount. For example, (null, "high", "x", 8) on an agent supporting neither gives
     * (default model, "high", null, null).
     */
    @NotNull
    private static EditRequest resolveOptions(@NotNull AgentRef agent, @NotNull EditRequest candidate) {
        return new EditRequest(candidate.model() != null
            ? candidate.model()
            : agent.defaultOptions().model(),
            resolveTitle(agent, candidate.effort()),
            trimIfEnabled(agent, candidate.serviceTier()),
            resolveCount(agent, candidate.contextWindow()));
    }

    /**
     * Normalizes the candidate, then resolves its options, so drafts built here carry fully
     * resolved options.
     */
    @NotNull
    private static ConversationKey resolveDraftKey(@NotNull AgentRef agent, @NotNull ConversationKey candidate) {
        ConversationKey requested = candidate.normalized();
        return new ConversationKey(requested.prompt(), resolveOptions(agent, requested.options()));
    }

    /**
     * Returns the name of the first preset whose resolved settings equal the resolved options, or
     * "Custom" when none match.
     */
    @NotNull
    static String describeOption(@NotNull AgentRef agent, @NotNull EditRequest options) {
        Preset exactPreset = findOption(agent, options, null);
        return exactPreset == null ? "Custom" : exactPreset.getName();
    }

    /**
     * Both sides are resolved before comparing, so presets that differ only in fields the agent
     * drops still match. With a title, a match of that name wins, else the first match; for
     * example, presets A and B with equal settings give B for title "B" and A for title "C".
     */
    @Nullable
    private static Preset findOption(@NotNull AgentRef agent, @NotNull EditRequest options, @Nullable String title) {
        EditRequest requested = resolveOptions(agent, options);
        Preset firstTitleMatch = null;
        for (Preset preset : agent.presets()) {
            if (!requested.equals(resolveOptions(agent, preset.getSettings()))) {
                continue;
            }
            if (title == null || title.equals(preset.getName())) {
                return preset;
            }
            if (firstTitleMatch == null) {
                firstTitleMatch = preset;
            }
        }
        return firstTitleMatch;
    }

    /**
     * A null or blank message gives the title alone; otherwise an empty line separates title and
     * message.
     */
    @NotNull
    private static String joinMessage(@NotNull String title, @Nullable String message) {
        if (message == null || message.isBlank()) {
            return title;
        }
        return title + "\n\n" + message;
    }
}
