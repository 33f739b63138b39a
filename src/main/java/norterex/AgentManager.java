/*
 * Keeps one ConversationState per owner path, Agent id and compose flag, and tracks each state's
 * live binding, stored result, pending load, steering handler and persistence check in
 * identity-keyed tables. Every view change goes through applyPatch, which publishes the patch and
 * then runs its effects: storing prompts, interrupting, launching, dispatching and steering.
 * Completions come back on the callback executor. The open methods register a PendingRequest, show
 * loading or flush pending state, and start an asynchronous load. Each load is applied only if its
 * request is still the latest one for that state. Run events and host events trigger reattachment
 * and list reloads, and scheduleTrim evicts idle, unbound states beyond the 16 most recently used.
 */
package norterex;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Owns Agent integration objects and converges subscribers on one conversation state.
 */
public final class AgentManager {

    /**
     * Logger for conversation diagnostics.
     */
    static final Logger LOG = LoggerFactory.getLogger("norterex.agent.conversations");

    /**
     * Run at the start of guarded operations and also handed to every ConversationState and
     * ConversationRefresher this manager creates.
     */
    final @NotNull Runnable guard;
    final @NotNull AgentContext context;
    private final @NotNull AgentPromptStore sessionStore;
    private final @NotNull ConversationListLoader sessionConnector;
    private final @NotNull ConversationLoader2 agentLoader;
    private final @NotNull Runnable outputSubscription;
    private final @NotNull Runnable stateListener;
    /**
     * Access-ordered, so a computeIfAbsent hit moves the entry to the end and iteration runs from
     * least to most recently used, which scheduleTrim relies on. The key includes the compose
     * flag, so one Agent id can have both a compose state and a stored-process state for the same
     * owner path.
     */
    private final @NotNull Map<WorkspaceKey, ConversationState> workspaces = new LinkedHashMap<>(16, 0.75f, true);
    /**
     * One refresher per owner path (repository path, else root path), shared by every scope key
     * that resolves to that path.
     */
    private final @NotNull Map<Path, ConversationRefresher> sessions = new HashMap<>();
    /**
     * Identity-keyed like the other per-state tables: entries belong to one state object and evict
     * removes them all together.
     */
    final @NotNull Map<ConversationState, AgentBinding> bindings = new IdentityHashMap<>();
    private final @NotNull Map<ConversationState, ConversationResult> storedAgents = new IdentityHashMap<>();
    /**
     * States whose message targets were already set; later loads skip setting targets for them.
     */
    private final @NotNull Set<ConversationState> primedAgents = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * The handler remembered from a steer, so that live updates arriving later can run their
     * effects; removed once the history reports nothing pending.
     */
    private final @NotNull Map<ConversationState, AgentRunner> commandHandlers = new IdentityHashMap<>();
    /**
     * The latest open request per state; a load callback applies its result only while its own
     * request object is still stored here.
     */
    private final @NotNull Map<ConversationState, PendingRequest> pendingRequests = new IdentityHashMap<>();
    final @NotNull Map<ConversationState, AgentSessionHost> snapshots = new IdentityHashMap<>();
    /**
     * Unsaved or in-flight composer persistence per state; isTrimmable consults it before a state
     * may be discarded.
     */
    private final @NotNull Map<ConversationState, PendingCheck> pendingChecks = new IdentityHashMap<>();
    /**
     * Gives each PendingRequest a new id; completeRequest matches requests by reference, not by
     * this id.
     */
    private long nextRequestId;
    /**
     * Set while a trim task is queued, so repeated scheduleTrim calls queue a single task.
     */
    private boolean cleanupScheduled;
    boolean disposed;

    /**
     * Creates the manager for the supplied integration context.
     * @param context integration context
     */
    public AgentManager(@NotNull AgentContext context) {
        this.context = context;
        this.guard = context.getGuard();
        this.sessionStore = new AgentPromptStore(context.getExecutor());
        this.sessionConnector =
            new ConversationListLoader(context.getRuns(), context.getPolicy(), context.getEvents());
        this.agentLoader = new ConversationLoader2(this.sessionStore, context.getPolicy(),
            context.getSettings(), context.getCallbackExecutor());
        // Forwards every run event whose kind is not OUTPUT to onOutput on the callback executor;
        // the returned cleanup is kept so dispose can run it.
        this.outputSubscription = context.getRuns().subscribe(event -> {
            if (event.getKind() != AgentRunPhase.OUTPUT) {
                context.getCallbackExecutor().execute(() -> this.onOutput(event));
            }
        });
        // Kept in a field so dispose can unsubscribe the same instance; each host event queues a
        // reload of the observed lists.
        this.stateListener = () -> context.getCallbackExecutor().execute(this::cleanupIdle);
        context.getEvents().subscribe(this.stateListener);
    }

    /**
     * Subscribes to the conversation list of one scope.
     * @param key conversation workspace and repository scope
     * @param consumer list consumer
     * @return subscription cleanup callback
     */
    public @NotNull Runnable subscribe(@NotNull ConversationKey2 key,
                                       @NotNull Consumer<List<NewConversationSelection>> consumer) {
        this.guard.run();
        // After dispose sessionFor would fail its state check, so a no-op cleanup is returned
        // instead.
        if (this.disposed) {
            return () -> { };
        }
        return this.sessionFor(key).subscribe(consumer);
    }

    /**
     * Reloads the conversation list of one scope.
     * @param key conversation workspace and repository scope
     */
    public void releaseSession(@NotNull ConversationKey2 key) {
        this.guard.run();
        if (!this.disposed) {
            // Reloads through the refresher of the key's owner path, creating that refresher first
            // when none exists.
            this.sessionFor(key).load();
        }
    }

    /**
     * Creates an independent conversation state that is not retained by this manager.
     * @return compose state
     */
    public @NotNull ConversationState createDraft() {
        this.guard.run();
        // Built with a null key and label and never put into workspaces, so refreshAll, onOutput,
        // dispose and scheduleTrim never see it.
        return new ConversationState(this.guard, null, null);
    }

    /**
     * Opens the compose conversation of an Agent identity and loads its pending prompt.
     * @param key conversation workspace and repository scope
     * @param identity stored Agent identity
     * @return current conversation state
     */
    public @NotNull ConversationState openConversation(@NotNull ConversationKey2 key,
                                                       @NotNull Identified identity) {
        // Gets the compose state of this Agent type; it has a null label, so it is never matched
        // to a run and never trimmed.
        ConversationState conversation = this.resolveForRequest(key, identity);
        AgentConfig2 config = this.context.getConfigs().getAgent(identity);
        // Already composing: only the Agent reference is rebuilt and the current composer key is
        // kept, with no load.
        if (conversation.getStatus().getContentState() == ContentState.COMPOSE) {
            this.applyUpdate(conversation, this.toAgentRef(conversation, config),
                conversation.getStatus().getConversationKey());
            return conversation;
        }
        // Null means an identical compose request is already pending; its callback finishes the
        // job, so no second load starts.
        PendingRequest pending = this.beginRequest(conversation, ContentState.COMPOSE, 0L, null);
        if (pending != null) {
            // The config is read again inside the callback because it may have changed during the
            // load; a superseded request does nothing.
            Consumer<ConversationMeta> consumer = meta -> {
                if (this.completeRequest(conversation, pending)) {
                    AgentConfig2 loadConfig = this.context.getConfigs().getAgent(identity);
                    ConversationMeta resolved = ConversationStore.resolve(meta, identity, loadConfig);
                    this.applyUpdate(conversation, this.toAgentRef(conversation, loadConfig),
                        ConversationKey.of(resolved.prompt(), resolved.options(), loadConfig));
                }
            };
            // Without a repository path there is no stored prompt, so the consumer runs at once
            // with null metadata.
            if (key.getRepoPath() == null) {
                consumer.accept(null);
            } else {
                this.sessionStore.loadComposePendingPrompt(
                    key, identity.getId(), this.context.getCallbackExecutor(), consumer);
            }
        }
        return conversation;
    }

    /**
     * Shows a launched process and loads its pending prompt.
     * @param run launched process
     * @param turnId local turn identifier
     * @param agentName optional local process label
     * @return current conversation state
     */
    public @NotNull ConversationState attachLive(@NotNull AgentRun run,
                                                 long turnId,
                                                 @Nullable String agentName) {
        this.guard.run();
        AgentRunRecord record = run.getRecord();
        // requireConversation throws IllegalStateException when the run's context is not a
        // ConversationContext.
        ConversationRef conversation = requireConversation(record).getRepository();
        ConversationState state = this.findOrCreate(
            new ConversationKey2(conversation.getPath(), conversation.getRepoDir()),
            record.getConversationId());
        // Fast path for a selected, already primed state: no load is started. Removing the pending
        // request makes any earlier load callback fail completeRequest and drop its result.
        if (state.getStatus().getAgent() != null && this.primedAgents.contains(state)) {
            this.pendingRequests.remove(state);
            this.finishLive(state, run, turnId, agentName, new ConversationSnapshot(null, List.of()));
            return state;
        }
        PendingRequest pending = this.beginRequest(state, ContentState.LIVE, turnId, agentName);
        // The run is bound before loading, even when an identical request was already pending, so
        // run events reach the state while form data loads.
        this.bindLive(state, run);
        if (pending != null) {
            Consumer<ConversationSnapshot> consumer = snapshot -> {
                if (this.completeRequest(state, pending)) {
                    // Prefers the run now found under the state's label, because the run passed in
                    // may have been replaced while the data loaded.
                    AgentRun liveRun = this.getLiveAgent(state);
                    this.finishLive(state, liveRun != null ? liveRun : run, turnId, agentName, snapshot);
                }
            };
            // No repository directory means no stored form data, so the live view is finished
            // synchronously with an empty snapshot.
            if (conversation.getRepoDir() == null) {
                consumer.accept(new ConversationSnapshot(null, List.of()));
            } else {
                this.sessionStore.loadFormData(
                    Check.notNull(state.getOwner()), record.getConversationId(),
                    record.getAgent().getId(), this.context.getCallbackExecutor(), consumer);
            }
        }
        return state;
    }

    /**
     * Restores a selected stored process or attaches its live process.
     * @param conversation stored Agent location
     * @param agentId selected stored Agent identifier
     * @param turnId selected stored turn identifier
     * @param agentName optional local label for a new-process turn
     * @return current conversation state
     */
    public @NotNull ConversationState openStored(@NotNull ConversationRef conversation,
                                                 @NotNull String agentId,
                                                 long turnId,
                                                 @Nullable String agentName) {
        ConversationState state = this.findOrCreate(
            new ConversationKey2(conversation.getPath(), conversation.getRepoDir()), agentId);
        // A running process under this Agent id takes priority over its stored data and is
        // attached instead.
        AgentRun liveRun = this.getLiveAgent(state);
        if (liveRun != null) {
            return this.attachLive(liveRun, turnId, agentName);
        }
        // Reuses the cached result without reloading when the state already shows STORED for the
        // same turn. For example, selecting turn 42 again while the metadata timestamp is 42 only
        // refreshes selection data.
        ConversationResult loaded = this.storedAgents.get(state);
        if (loaded != null && state.getStatus().getContentState() == ContentState.STORED
            && Check.notNull(state.getStatus().getStoreMetadata()).getTimestamp() == turnId) {
            this.finishStored(state, loaded, turnId, agentName, new ConversationSnapshot(null, List.of()));
            return state;
        }

        PendingRequest pending = this.beginRequest(state, ContentState.STORED, turnId, agentName);
        if (pending != null) {
            // Load callback order: drop it if superseded, switch to a live run if one appeared
            // meanwhile, otherwise show the result or an unavailable message.
            this.agentLoader.loadAsync(conversation, agentId, result -> {
                if (!this.completeRequest(state, pending)) {
                    return;
                }
                AgentRun liveAgent = this.getLiveAgent(state);
                if (liveAgent != null) {
                    this.attachLive(liveAgent, turnId, agentName);
                } else if (result.getResult() != null) {
                    this.finishStored(state, result.getResult(), turnId,
                        agentName != null ? agentName : result.getResult().getTitle(), result.getSnapshot());
                } else {
                    // No result: pending state is flushed, then one batch drops the cached result,
                    // clears the target and shows why, using the loader's error text when there is
                    // one.
                    this.cancelRun(state);
                    state.runBatched(() -> {
                        this.storedAgents.remove(state);
                        state.setTarget(null, null);
                        return result.getError() != null
                            ? this.applySummary(state, "Could not load the selected Agent process.",
                                result.getError())
                            : this.applySummary(state, "The selected Agent process is no longer available.",
                                "The stored process data could not be found on disk anymore.");
                    });
                }
                this.scheduleTrim();
            });
        }
        return state;
    }

    /**
     * Returns the stored process currently represented by a conversation state.
     * @param state conversation state
     * @return stored process result, or {@code null} when none is represented
     */
    public @Nullable ConversationResult getStored(@NotNull ConversationState state) {
        this.guard.run();
        return this.storedAgents.get(state);
    }

    /**
     * Returns the compose conversation of an Agent identity.
     * @param key conversation workspace and repository scope
     * @param agentIdentity Agent identity
     * @return compose conversation
     */
    @NotNull ConversationState resolveForRequest(@NotNull ConversationKey2 key,
                                                        @NotNull Identified agentIdentity) {
        // The true flag selects the compose key and creates a state without a label.
        return this.findOrCreateAgent(key, agentIdentity.getId(), true);
    }

    /**
     * Returns the conversation state for one stored Agent location.
     * @param key conversation workspace and repository scope
     * @param agentId stored Agent identifier
     * @return conversation state
     */
    public @NotNull ConversationState findOrCreate(@NotNull ConversationKey2 key,
                                                   @NotNull String agentId) {
        // The state is labelled with agentId, which getLiveAgent uses to find runs.
        return this.findOrCreateAgent(key, agentId, false);
    }

    /**
     * Deletes one persisted Agent and its represented conversation binding.
     * @param key conversation workspace and repository scope
     * @param agentId stored Agent identifier
     */
    public void deleteStored(@NotNull ConversationKey2 key, @NotNull String agentId) {
        this.guard.run();
        if (this.disposed) {
            return;
        }
        // Same owner-path rule as findOrCreateAgent; only the entry with compose flag false is
        // removed, so the compose state of the same id stays.
        Path owner = key.getRepoPath() != null ? key.getRepoPath() : key.getRootPath();
        ConversationState state = this.workspaces.remove(new WorkspaceKey(owner, agentId, false));
        if (state != null) {
            // Evicted first so no table still refers to the state; the unavailable view is then
            // published before listeners are cleared, so subscribers still receive it.
            this.evict(state);
            state.runBatched(() -> {
                state.setTarget(null, null);
                state.setTargets(List.of());
                return this.applySummary(state, "The selected Agent process is no longer available.",
                    "The stored process data has been deleted.");
            });
            state.clearListeners();
        }
        // Reloads every list that still has subscribers so the deleted entry drops out of them.
        this.cleanupIdle();
    }

    /** Returns attached, snapshot, or stored target data for composer runs. */
    @Nullable AgentSessionHost snapshotFor(@NotNull ConversationState state,
                                           @NotNull ConversationRef key,
                                           @NotNull List<CommitId> targets,
                                           @Nullable BranchRef2 repoState) {
        this.guard.run();
        // While an open request is loading the view may still change, so no launch data is
        // returned and forkAgent completes without launching.
        if (this.pendingRequests.containsKey(state)) {
            return null;
        }
        // Checked in order: compose gets fresh launch data for the given targets; otherwise a
        // bound live run, a cached session host, then a cached stored session, else null.
        if (state.getStatus().getContentState() == ContentState.COMPOSE) {
            return AgentLauncher.forNewConversation(key, targets, repoState);
        }
        AgentBinding binding = this.bindings.get(state);
        if (binding != null) {
            return AgentLauncher.create(key, List.of(), null, binding.run, null);
        }
        AgentSessionHost snapshot = this.snapshots.get(state);
        if (snapshot != null) {
            return snapshot;
        }
        ConversationResult loaded = this.storedAgents.get(state);
        return loaded != null
            ? AgentLauncher.create(key, List.of(), null, null, loaded.session())
            : null;
    }

    /**
     * Applies an availability change to a conversation view.
     * @param state conversation state
     * @param enabled whether conversations are enabled
     * @return costed effects for host execution
     */
    public @NotNull UpdateResult updateFlag(@NotNull ConversationState state, boolean enabled) {
        return this.applyPatch(state, state.getHistory().showEmptyState(enabled), (AgentRunner) null);
    }

    /** Applies draft selection data and returns costed effects for the host. */
    @NotNull UpdateResult applyUpdate(@NotNull ConversationState state,
                                             @NotNull AgentRef agentRef,
                                             @NotNull ConversationKey convKey) {
        // Composing keeps the composer text and only swaps the Agent reference; any other view
        // starts a fresh compose using convKey.
        return state.getStatus().getContentState() == ContentState.COMPOSE
            ? this.applyPatch(state, state.getHistory().switchSession(agentRef), (AgentRunner) null)
            : this.applyPatch(state, state.getHistory().startCompose(agentRef, convKey), (AgentRunner) null);
    }

    /**
     * Applies selection metadata without replacing a bound live or stored Agent.
     * @param state conversation state
     * @param agentRef selected Agent context
     * @param stored unambiguous stored historical representation
     * @param turnId selected turn identifier
     * @param agentName optional local process label
     * @param convKey selected composer binding
     * @return resulting conversation effects
     */
    @NotNull UpdateResult applyStoredUpdate(@NotNull ConversationState state,
                                                   @NotNull AgentRef agentRef,
                                                   @NotNull StoredRef stored,
                                                   long turnId,
                                                   @Nullable String agentName,
                                                   @Nullable ConversationKey convKey) {
        // The selection patch is published first; only the result of the second patch is returned.
        this.applyPatch(state, state.getHistory().switchSession(agentRef), (AgentRunner) null);
        // Already STORED only updates entry, turn and label; otherwise the view switches to
        // stored, passing convKey only when no Agent was selected, so an existing composer binding
        // is kept.
        return state.getStatus().getContentState() == ContentState.STORED
            ? this.applyPatch(state, state.getHistory().updateStoredEntry(stored, turnId, agentName),
                (AgentRunner) null)
            : this.applyPatch(state, state.getHistory().showStored(
                agentRef, stored, turnId, agentName,
                state.getStatus().getAgent() != null ? null : convKey), (AgentRunner) null);
    }

    /** Applies composer text and returns costed effects for the host. */
    public @NotNull UpdateResult applyText(@NotNull ConversationState state,
                                           @NotNull String text) {
        // applyComposerPatch compares the key from before the edit with the patched key to decide
        // whether the unsaved text must block trimming.
        return this.applyComposerPatch(
            state, state.getStatus().getConversationKey(), state.getHistory().changeText(text));
    }

    /** Applies a compound composer edit and returns costed effects for the host. */
    public @NotNull UpdateResult applyEdit(@NotNull ConversationState state,
                                           @NotNull EditRequest edit) {
        return this.applyComposerPatch(
            state, state.getStatus().getConversationKey(), state.getHistory().changeOptions(edit));
    }

    /** Applies a compact launch setting and returns costed effects for the host. */
    public @NotNull UpdateResult applySetting(@NotNull ConversationState state,
                                              @NotNull Preset setting) {
        return this.applyComposerPatch(
            state, state.getStatus().getConversationKey(), state.getHistory().selectOption(setting));
    }

    /** Applies a compound launch override and returns costed effects for the host. */
    public @NotNull UpdateResult applyOverride(@NotNull ConversationState state,
                                               @NotNull OverrideRequest override) {
        return this.applyComposerPatch(
            state, state.getStatus().getConversationKey(), state.getHistory().changeName(override));
    }

    /** Applies a compound reply update and returns costed effects for the host. */
    public @NotNull UpdateResult applyReply(@NotNull ConversationState state,
                                            @NotNull ReplyRequest reply) {
        return this.applyComposerPatch(
            state, state.getStatus().getConversationKey(), state.getHistory().changePlacement(reply));
    }

    /** Submits the current composer text of a conversation to its Agent configuration. */
    public void renameAgent(@NotNull ConversationState state) {
        this.guard.run();
        AgentConfig session = state.getStatus();
        // Nothing is sent after dispose, when the status forbids sending, or when the prompt is
        // blank or whitespace only.
        if (this.disposed || !session.canSend() || session.getConversationKey().prompt().isBlank()) {
            return;
        }
        // The prompt and options go to the config of the selected Agent's provider; refreshAll
        // then rebuilds every retained Agent reference from the configs.
        this.context.getConfigs()
            .getAgent(Check.notNull(session.getAgent()).provider())
            .toggleGlobalPrompt(new ReplyRequest(
                session.getConversationKey().prompt(), session.getConversationKey().options()));
        this.refreshAll();
    }

    /**
     * Flushes the pending state of a conversation and returns the resulting effects.
     */
    public @NotNull UpdateResult cancelRun(@NotNull ConversationState state) {
        // Checked here as well as in applyPatch so that flushPending is not requested from the
        // history after dispose.
        if (this.disposed) {
            return idleResult(state);
        }
        return this.applyPatch(state, state.getHistory().flushPending(), (AgentRunner) null);
    }

    /** Refreshes a conversation and runs its effects with the given command handler. */
    public void applyHandler(@NotNull ConversationState state,
                             @NotNull AgentRunner handler) {
        // The handler is used only for effects of this refresh that need one.
        this.applyPatch(state, state.getHistory().refresh(), handler);
    }

    /** Publishes current state snapshots to every retained state. */
    public void refreshAll() {
        this.guard.run();
        if (this.disposed) {
            return;
        }
        // Iterates a copy because the patches may touch the map during the loop; states without a
        // selected Agent are skipped.
        for (ConversationState state : List.copyOf(this.workspaces.values())) {
            AgentRef agentRef = state.getStatus().getAgent();
            if (agentRef != null) {
                AgentConfig2 config = this.context.getConfigs().getAgent(agentRef.provider());
                this.applyPatch(
                    state, state.getHistory().switchSession(this.toAgentRef(state, config)),
                    (AgentRunner) null);
            }
        }
    }

    /** Stops the session of a conversation. */
    public void resetAgent(@NotNull ConversationState state) {
        this.applyPatch(state, state.getHistory().stop(), (AgentRunner) null);
    }

    /** Submits a conversation and runs its effects with the given command handler. */
    public void setSteerHandler(@NotNull ConversationState state,
                                @NotNull AgentRunner handler) {
        this.applyPatch(state, state.getHistory().submit(), handler);
    }

    /** Starts an Agent run and follows the returned session if it is still current. */
    public @NotNull CompletableFuture<Void> forkAgent(@NotNull ConversationState state,
                                          @NotNull RunRequest session,
                                          @NotNull ConversationRef key,
                                          @NotNull List<CommitId> targets,
                                          @Nullable BranchRef2 repoState,
                                          @NotNull ClientEnvironmentFactory preferences,
                                          @NotNull BooleanSupplier current,
                                          @NotNull AgentEventSink listener) {
        this.guard.run();
        // This local context is the session host; the integration context is still reached as
        // this.context below.
        AgentSessionHost context = this.snapshotFor(state, key, targets, repoState);
        // Null during a pending load, or when there is nothing to launch from: the returned future
        // completes at once with null.
        if (context == null) {
            return CompletableFuture.completedFuture(null);
        }
        AgentConfig2 config = this.context.getConfigs()
            .getAgent(Check.notNull(state.getStatus().getAgent()).provider());
        AgentLauncher launcher = new AgentLauncher(
            config, this.context.getRuns(), preferences, this.context.getLenientSupplier().getAsBoolean(),
            this.context.getToolFactory(), this.context.getAgentStore(), this.context.getSettings());
        // Handed to RunCallback through runStream, or completed with null when a deferred resume
        // is no longer current.
        CompletableFuture<Void> result = new CompletableFuture<>();
        Runnable start = () -> this.runStream(
            state, session, launcher, context, current, listener, result);
        AgentRun liveAgent = this.getLiveAgent(state);
        // Resuming a live run that already has a session waits until it is idle and then checks
        // that the request is still current; every other mode starts right away.
        if (session.mode() == RunMode.RESUME
            && liveAgent != null && liveAgent.getRecord().hasSession()) {
            this.whenIdle(liveAgent, () -> {
                if (this.isStillCurrent(state, session, current)) {
                    start.run();
                } else {
                    result.complete(null);
                }
            });
        } else {
            start.run();
        }
        return result;
    }

    /** Closes host subscriptions and retained discovery listeners. */
    public void dispose() {
        this.guard.run();
        if (this.disposed) {
            return;
        }
        // Pending state is flushed and listeners cleared before disposed is set, because
        // afterwards applyPatch returns idle results without publishing anything.
        for (ConversationState state : List.copyOf(this.workspaces.values())) {
            this.cancelRun(state);
            state.clearListeners();
        }
        this.disposed = true;
        // Runs the cleanup returned by the run subscription in the constructor.
        this.outputSubscription.run();
        this.context.getEvents().unsubscribe(this.stateListener);
        for (ConversationRefresher session : this.sessions.values()) {
            session.close();
        }
        this.sessions.clear();
        for (AgentBinding binding : this.bindings.values()) {
            binding.release();
        }
        this.bindings.clear();
        this.storedAgents.clear();
        this.primedAgents.clear();
        this.pendingRequests.clear();
        this.commandHandlers.clear();
        this.snapshots.clear();
        this.pendingChecks.clear();
        this.workspaces.clear();
        this.sessionStore.awaitPending();
    }

    /** Reloads discovery only while some caller is still observing it. */
    private void cleanupIdle() {
        this.guard.run();
        if (this.disposed) {
            return;
        }
        // Refreshers without subscribers are not reloaded; iteration uses a copy of the values.
        for (ConversationRefresher session : List.copyOf(this.sessions.values())) {
            if (session.hasSubscribers()) {
                session.load();
            }
        }
    }

    /** Reattaches matching live processes after a run event and reloads discovery when none is busy. */
    private void onOutput(@NotNull AgentEvent2 output) {
        this.guard.run();
        if (this.disposed) {
            return;
        }
        boolean busy = false;
        // Only retained states whose label equals the event's conversation id and whose owner
        // matches the run are considered.
        for (ConversationState state : List.copyOf(this.workspaces.values())) {
            if (Objects.equals(state.getLabel(), output.getRun().getConversationId())
                && Check.notNull(state.getOwner()).matches(output.getRun())) {
                // A busy state is left alone and also suppresses the list reload after the loop.
                if (state.getStatus().isBusy()) {
                    busy = true;
                    continue;
                }
                AgentRun liveAgent = this.getLiveAgent(state);
                AgentBinding binding = this.bindings.get(state);
                // Skips when there is no live run, when its context is not a ConversationContext
                // (attachLive would throw), or when this run is already bound to the state.
                if (liveAgent == null || !(liveAgent.getContext() instanceof ConversationContext)
                    || binding != null && binding.run == liveAgent) {
                    continue;
                }
                // Reattaches with the turn shown now, or with turn 0 and no label when there is no
                // stored metadata.
                StoreMetadata status = state.getStatus().getStoreMetadata();
                this.attachLive(liveAgent, status != null ? status.getTimestamp() : 0L,
                    status != null ? status.getTurnLabel() : null);
            }
        }
        if (!busy) {
            this.cleanupIdle();
        }
    }

    /** Returns one repository scope subscription. */
    private @NotNull ConversationRefresher sessionFor(@NotNull ConversationKey2 key) {
        this.guard.run();
        // Check.state rejects calls made after dispose.
        Check.state(!this.disposed);
        Path owner = key.getRepoPath() != null ? key.getRepoPath() : key.getRootPath();
        // The loader lambda captures the key of the first call for each path. Later keys with the
        // same owner path but another root path share that refresher, which keeps listing with the
        // first key.
        return this.sessions.computeIfAbsent(owner, path -> new ConversationRefresher(
            token -> this.sessionConnector.listConversations(key, token),
            this.context.getExecutor(), this.context.getCallbackExecutor(), this.guard));
    }

    /**
     * Registers the latest open request for a state. Returns null when an identical one (same
     * content state, turn and label) is pending, so the caller starts no second load.
     */
    private @Nullable PendingRequest beginRequest(@NotNull ConversationState state,
                                                  @NotNull ContentState contentState,
                                                  long turnId,
                                                  @Nullable String agentName) {
        this.guard.run();
        PendingRequest activeRequest = this.pendingRequests.get(state);
        if (activeRequest != null && activeRequest.getState() == contentState
            && activeRequest.getTurnId() == turnId
            && Objects.equals(activeRequest.getTurnLabel(), agentName)) {
            return null;
        }

        // Replaces any older request, whose callback then fails completeRequest. For example,
        // opening turn 5 and then turn 6 leaves only the turn-6 request to apply its load.
        PendingRequest request = new PendingRequest(
            this.nextRequestId++, contentState, turnId, agentName);
        // Stored before the patch below so applyPatch marks the state active.
        this.pendingRequests.put(state, request);
        // Without a selected Agent the loading view is shown; otherwise only pending composer
        // state is flushed and the current view stays.
        if (state.getStatus().getAgent() == null) {
            this.applyRefresh(state);
        } else {
            this.cancelRun(state);
        }
        return request;
    }

    /**
     * Returns true once for the request still stored for the state, removing it; returns false
     * after dispose or when superseded. Requests are compared by reference.
     */
    private boolean completeRequest(@NotNull ConversationState state,
                                    @NotNull PendingRequest request) {
        this.guard.run();
        if (this.disposed || this.pendingRequests.get(state) != request) {
            return false;
        }
        this.pendingRequests.remove(state);
        return true;
    }

    /** Binds a launched process and applies its loaded prompt data. */
    private void finishLive(@NotNull ConversationState state,
                            @NotNull AgentRun run,
                            long turnId,
                            @Nullable String agentName,
                            @NotNull ConversationSnapshot result) {
        state.runBatched(() -> {
            AgentRunRecord record = run.getRecord();
            AgentConfig2 config = this.context.getConfigs().getAgent(record.getAgent());
            // Keeps the current composer key when an Agent is selected and the run is not
            // transient; otherwise builds one from the loaded metadata, which is null when none
            // was loaded.
            ConversationKey key = state.getStatus().getAgent() != null && !record.isTransient()
                ? state.getStatus().getConversationKey()
                : buildSnapshot(result.getMeta(), record.getAgent(), config);
            // Messages are set only the first time a state is primed, so a reattach does not
            // overwrite the messages already shown.
            this.markPrimed(state, result.getMessages());
            UpdateResult effects = this.applyLiveUpdate(
                state, this.toAgentRef(state, config), SnapshotRef.of(record),
                turnId, agentName, key);
            // Bound after the live update; when the same run is already bound this only reattaches
            // it.
            this.bindLive(state, run);
            return effects;
        });
        // The trim is requested after the batch and runs later on the callback executor.
        this.scheduleTrim();
    }

    /** Binds a stored process and shows its content. */
    private void finishStored(@NotNull ConversationState state,
                              @NotNull ConversationResult result,
                              long turnId,
                              @Nullable String agentName,
                              @NotNull ConversationSnapshot snapshot) {
        state.runBatched(() -> {
            Identified identity = result.conversation().agentType();
            AgentConfig2 config = this.context.getConfigs().getAgent(identity);
            // Bound first so any live binding is released and the stored target set before the
            // view switches.
            this.bindStored(state, result);
            this.markPrimed(state, snapshot.getMessages());
            return this.applyStoredUpdate(
                state, this.toAgentRef(state, config),
                StoredRef.of(result), turnId, agentName,
                buildSnapshot(snapshot.getMeta(), identity, config));
        });
        this.scheduleTrim();
    }

    private @NotNull UpdateResult applyRefresh(@NotNull ConversationState state) {
        return this.applyPatch(state, state.getHistory().showLoading(), (AgentRunner) null);
    }

    private @NotNull UpdateResult applySummary(@NotNull ConversationState state,
                                               @NotNull String message,
                                               @Nullable String summary) {
        return this.applyPatch(
            state, state.getHistory().showUnavailable(message, summary), (AgentRunner) null);
    }

    /**
     * Combines three history steps into one patch: Agent selection, the live content change (an
     * update when already LIVE, else a switch to live), and turn state. The config comes from the
     * last step, only the live step's effects run, and the patch is dirty if any step was.
     */
    private @NotNull UpdateResult applyLiveUpdate(@NotNull ConversationState state,
                                                  @NotNull AgentRef agentRef,
                                                  @NotNull SnapshotRef snapshot,
                                                  long turnId,
                                                  @Nullable String agentName,
                                                  @Nullable ConversationKey convKey) {
        AgentSessionController deltas = state.getHistory();
        UpdateResult select = deltas.switchSession(agentRef);
        UpdateResult live = state.getStatus().getContentState() == ContentState.LIVE
            ? deltas.applyLiveUpdate(snapshot)
            : deltas.showLive(agentRef, snapshot, turnId, agentName, convKey);
        UpdateResult set = deltas.updateTurnState(turnId, agentName);
        return this.applyPatch(
            state,
            new UpdateResult(set.getConfig(),
                live.getEffects(), select.isDirty() || live.isDirty() || set.isDirty()),
            this.commandHandlers.get(state));
    }

    @NotNull UpdateResult applySnapshot(@NotNull ConversationState state,
                                                @NotNull SnapshotRef snapshot) {
        // Uses the handler remembered from a steer, if any, for effects of this live update.
        return this.applyPatch(
            state, state.getHistory().applyLiveUpdate(snapshot), this.commandHandlers.get(state));
    }

    /**
     * Points a state at a live run and drops its cached stored and snapshot data. Rebinding the
     * same run only reattaches; another run releases the old binding first. The live view is
     * published when an Agent is selected and either a binding was replaced or the state is not
     * LIVE yet, keeping turn metadata and, for non-transient runs, the composer key.
     */
    private void bindLive(@NotNull ConversationState state, @NotNull AgentRun run) {
        this.guard.run();
        this.storedAgents.remove(state);
        this.snapshots.remove(state);
        AgentBinding current = this.bindings.get(state);
        if (current != null && current.run == run) {
            current.reattach();
            return;
        }
        if (current != null) {
            current.release();
        }
        AgentBinding binding = new AgentBinding(this, state, run);
        this.bindings.put(state, binding);
        // The new binding listens to the run and gets its record before the view changes.
        run.addListener(binding);
        AgentRunRecord record = run.getRecord();
        binding.target.recordRun(record);
        if (state.getStatus().getAgent() != null && (current != null
            || state.getStatus().getContentState() != ContentState.LIVE)) {
            AgentConfig2 config = this.context.getConfigs().getAgent(record.getAgent());
            AgentConfig session = state.getStatus();
            this.applyPatch(
                state,
                state.getHistory().showLive(
                    this.toAgentRef(state, config), SnapshotRef.of(record),
                    session.getStoreMetadata() != null ? session.getStoreMetadata().getTimestamp() : 0L,
                    session.getStoreMetadata() != null ? session.getStoreMetadata().getTurnLabel() : null,
                    !record.isTransient() && session.getAgent() != null ? session.getConversationKey() : null),
                null);
        }
        binding.reattach();
    }

    /**
     * The stored counterpart of bindLive: caches the result, drops the snapshot, releases any live
     * binding, then targets the stored transcript and conversation id.
     */
    private void bindStored(@NotNull ConversationState state,
                            @NotNull ConversationResult result) {
        this.guard.run();
        this.storedAgents.put(state, result);
        this.snapshots.remove(state);
        AgentBinding binding = this.bindings.remove(state);
        if (binding != null) {
            binding.release();
        }
        state.setTarget(
            result.conversation().transcript(), result.conversation().conversationId());
    }

    private void markPrimed(@NotNull ConversationState state,
                            @NotNull List<String> targets) {
        this.guard.run();
        // Set.add is true only on the first call per state until eviction, so targets from later
        // loads are ignored.
        if (this.primedAgents.add(state)) {
            state.setTargets(targets);
        }
    }

    private @NotNull AgentRef toAgentRef(@NotNull ConversationState state,
                                         @NotNull AgentConfig2 config) {
        this.guard.run();
        // Built fresh on each call so the installation status and queued prompts reflect the
        // prompt store at that moment.
        return AgentRef.of(
            config,
            config.isInstalled(),
            this.sessionStore.getQueuedPrompts(
                Check.notNull(state.getOwner()), config.getType().getId()));
    }

    private void prependMessage(@NotNull ConversationState state,
                                @NotNull String message) {
        this.guard.run();
        // Copies the current messages and puts the steering prompt first; marking the state primed
        // keeps a later load from replacing this list.
        List<String> targets = new ArrayList<>(state.snapshot().messages());
        targets.addFirst(message);
        this.primedAgents.add(state);
        state.setTargets(targets);
    }

    private void dispatchFetch(@NotNull ConversationState state,
                               @NotNull FetchEffect effect,
                               @NotNull ConversationKey convKey) {
        // Compose effects store the prompt under the metadata's Agent id; other effects persist it
        // under the effect's session id. The write starts in every case.
        ConversationMeta metadata = effect.spec();
        Path owner = Check.notNull(state.getOwner()).getRepoPath();
        CompletableFuture<Boolean> future = effect.kind().content() == ContentState.COMPOSE
            ? this.sessionStore.storeComposePendingPrompt(owner, metadata.agentId(), metadata)
            : this.sessionStore.persistAgentPendingPrompt(owner,
                Check.notNull(effect.kind().sessionId()), metadata);
        // Tracking is skipped when the composer key changed after this patch or the state is no
        // longer retained.
        if (!state.getStatus().getConversationKey().equals(convKey)
            || !this.workspaces.containsValue(state)) {
            return;
        }

        // Replaces any earlier check; on completion a trim is scheduled only if this check is
        // still current, so an outdated write never triggers one.
        PendingCheck check = new PendingCheck(convKey, future);
        this.pendingChecks.put(state, check);
        future.whenComplete((ignored, error) -> this.context.getCallbackExecutor().execute(() -> {
            this.guard.run();
            if (!this.disposed && this.pendingChecks.get(state) == check) {
                this.scheduleTrim();
            }
        }));
    }

    private void runStream(@NotNull ConversationState state,
                           @NotNull RunRequest session,
                           @NotNull AgentLauncher launcher,
                           @NotNull AgentSessionHost context,
                           @NotNull BooleanSupplier current,
                           @NotNull AgentEventSink listener,
                           @NotNull CompletableFuture<Void> result) {
        // The RunCallback gets the manager, request, currency check, launcher, sink and result
        // future, so completion flows back through it.
        launcher.prepareAsync(
            this.context.getExecutor(), this.context.getCallbackExecutor(),
            new RunOptions(
                session.prompt(), session.settings(), session.mode(), true, context),
            new RunCallback(this, state, session, current, launcher, listener, result));
    }

    boolean isStillCurrent(@NotNull ConversationState state,
                                   @NotNull RunRequest session,
                                   @NotNull BooleanSupplier current) {
        this.guard.run();
        // Current only if the manager is not disposed, the state's status id still equals the one
        // the request was made for, and the caller's check passes.
        return !this.disposed && state.getStatus().getId().equals(session.status())
            && current.getAsBoolean();
    }

    void completeFork(@NotNull ConversationState state,
                              @NotNull RunRequest session,
                              @NotNull AgentResult result,
                              @NotNull AgentEventSink listener) {
        // The prompt is recorded for the launched session first, then the originating state
        // accepts the result before the run's own state is updated.
        this.sessionStore.recordLaunchedPrompt(
            result.getSession(), new OverrideRequest(session.prompt()));
        AgentRunRecord run = result.getRun().getRecord();
        AgentRef agentRef = this.toAgentRef(
            state, this.context.getConfigs().getAgent(run.getAgent()));
        this.applyPatch(state, state.getHistory().acceptResult(session, agentRef), null);

        ConversationRef conversation = result.getSession().getContext().getRepository();
        // The run's conversation may map to a different state than the one that launched it. For
        // example, a compose state, which has no label, launching a new process leads to a state
        // keyed and labelled by the run's conversation id.
        ConversationState target = this.findOrCreate(
            new ConversationKey2(conversation.getPath(), conversation.getRepoDir()),
            run.getConversationId());
        // Turn metadata is read before the batch, so the live view keeps the turn the target
        // already showed, or 0 without metadata.
        StoreMetadata status = target.getStatus().getStoreMetadata();
        target.runBatched(() -> {
            UpdateResult effects = this.applyLiveUpdate(
                target, agentRef, SnapshotRef.of(run),
                status != null ? status.getTimestamp() : 0L,
                status != null ? status.getTurnLabel() : null,
                null);
            // A launch from compose primes the target with no messages, so a later load does not
            // fill them in.
            if (result.getSession().isComposeLaunch()) {
                this.markPrimed(target, List.of());
            }
            this.bindLive(target, result.getRun());
            return effects;
        });
        // Afterwards every Agent reference is rebuilt, observed lists reload, and the listener is
        // told last.
        this.refreshAll();
        this.cleanupIdle();
        listener.onStatus(result);
    }

    private void whenIdle(@NotNull AgentRun run, @NotNull Runnable callback) {
        // The flag is shared with the listener; fire is called once directly after registering, in
        // addition to any calls driven by run events.
        AtomicBoolean completed = new AtomicBoolean();
        RunOnceListener listener = new RunOnceListener(this, run, completed, callback);
        run.addListener(listener);
        listener.fire();
    }

    private @NotNull UpdateResult applyComposerPatch(@NotNull ConversationState state,
                                                 @NotNull ConversationKey previous,
                                                 @NotNull UpdateResult patch) {
        // A changed composer key records a check without a future, so isTrimmable keeps the state
        // while it still shows that key, until a persistence check replaces it. For example, an
        // edit from key A to key B keeps the state retained while it shows unsaved B.
        if (!previous.equals(patch.getConfig().getConversationKey())) {
            this.pendingChecks.put(state,
                new PendingCheck(patch.getConfig().getConversationKey(), null));
        }
        return this.applyPatch(state, patch, null);
    }

    /**
     * Commits one conversation update before returning view effects to the caller.
     * @param state conversation state
     * @param patch update
     * @param handler command handler for effects that need one
     */
    private @NotNull UpdateResult applyPatch(@NotNull ConversationState state,
                                         @NotNull UpdateResult patch,
                                         @Nullable AgentRunner handler) {
        // After dispose nothing is published and no effect runs.
        if (this.disposed) {
            return idleResult(state);
        }
        state.runBatched(() -> {
            // The active flag follows whether an open request is pending and is set in the same
            // batch as the patch.
            state.setActive(this.pendingRequests.containsKey(state));
            return state.publish(patch);
        });

        for (AgentEffect effect : patch.getEffects()) {
            // Effects run in order after publishing; fetch effects use the key of this patch's
            // config.
            if (effect instanceof FetchEffect fetch) {
                this.dispatchFetch(state, fetch, patch.getConfig().getConversationKey());
                continue;
            }

            if (effect instanceof StopRequest) {
                AgentRun liveAgent = this.getLiveAgent(state);
                if (liveAgent != null) {
                    liveAgent.interrupt();
                }
                continue;
            }

            // Effects other than fetch and stop read the handler through Check.notNull.
            AgentRunner commandHandler = Check.notNull(handler);
            if (effect instanceof RunRequest session) {
                // Pending state is flushed before launching; when the launch finishes, with or
                // without error, the session is finished on the callback executor and a trim
                // requested.
                this.cancelRun(state);
                commandHandler.launch(state, session).whenComplete((ignored, error) -> this.context.getCallbackExecutor().execute(() -> {
                    this.applyPatch(state,
                        state.getHistory().finishSession(
                            session.status(), session.id()), (AgentRunner) null);
                    this.scheduleTrim();
                }));
                continue;
            }

            if (effect instanceof SetupIssueReport command) {
                commandHandler.dispatch(state, command);
                continue;
            }

            if (effect instanceof SteerRequest steer) {
                // The handler is remembered so live updates arriving during the steer can run
                // their effects; resolveTurn is told whether the steer failed.
                this.commandHandlers.put(state, commandHandler);
                this.steer(state, steer).whenComplete((ignored, error) -> this.context.getCallbackExecutor().execute(() -> {
                    this.applyPatch(state,
                        state.getHistory().resolveTurn(steer.id(), error != null), commandHandler);
                    this.scheduleTrim();
                }));
            }
        }
        // Drops the remembered handler once nothing is pending, for example after the last steer's
        // turn resolves.
        if (!state.getHistory().hasPending()) {
            this.commandHandlers.remove(state);
        }
        // Returned with no effects because they were already executed above.
        return new UpdateResult(patch.getConfig(), List.of(), patch.isDirty());
    }

    private @NotNull CompletableFuture<Void> steer(@NotNull ConversationState state,
                                               @NotNull SteerRequest steer) {
        // Without a live run the steer fails at once, and applyPatch then resolves the turn as
        // failed. Otherwise the prompt is shown first in the messages and persisted under the
        // state's label before being sent to the run.
        AgentRun liveAgent = this.getLiveAgent(state);
        if (liveAgent == null) {
            return CompletableFuture.failedFuture(
                new IllegalStateException("Agent steering is not available."));
        }

        this.prependMessage(state, steer.prompt());
        this.sessionStore.persistSteeringPrompt(
            Check.notNull(state.getOwner()).getRepoPath(),
            Check.notNull(state.getLabel()), steer.prompt());
        return liveAgent.steer(steer.prompt());
    }

    /** Returns a live process for the current conversation label. */
    private @Nullable AgentRun getLiveAgent(@NotNull ConversationState state) {
        String agentId = state.getLabel();
        // A run found by label counts only if its record matches the state's owner scope; compose
        // states have no label, so they never have a live run.
        AgentRun liveAgent = agentId != null ? this.context.getRuns().findRun(agentId) : null;
        return liveAgent != null && Check.notNull(state.getOwner()).matches(liveAgent.getRecord())
            ? liveAgent
            : null;
    }

    /**
     * Returns the conversation state for a scope and Agent, creating it when missing.
     * @param key conversation workspace and repository scope
     * @param agentId stored Agent identifier
     * @param comparison whether the key alone identifies compose state
     * @return conversation state
     */
    private @NotNull ConversationState findOrCreateAgent(@NotNull ConversationKey2 key,
                                                         @NotNull String agentId,
                                                         boolean comparison) {
        this.guard.run();
        // The owner is the repository path, else the root path. Compose states get a null label,
        // which also keeps them out of trimming and run matching.
        Path owner = key.getRepoPath() != null ? key.getRepoPath() : key.getRootPath();
        ConversationState state = this.workspaces.computeIfAbsent(
            new WorkspaceKey(owner, agentId, comparison),
            ignored -> {
                ConversationState created = new ConversationState(
                    this.guard, key, comparison ? null : agentId);
                // The state itself can request a trim when it becomes idle.
                created.setIdleCallback(this::scheduleTrim);
                return created;
            });
        // Every lookup requests a trim, since a new entry may push the number of trimmable states
        // past 16.
        this.scheduleTrim();
        return state;
    }

    /** Evicts surplus trimmable conversations on the callback executor, keeping the 16 most recently used. */
    final void scheduleTrim() {
        this.guard.run();
        if (this.disposed || this.cleanupScheduled) {
            return;
        }
        this.cleanupScheduled = true;
        this.context.getCallbackExecutor().execute(() -> {
            this.guard.run();
            // Cleared before the work so that a request made during this task queues a new one.
            this.cleanupScheduled = false;
            if (this.disposed) {
                return;
            }
            // Candidates come in access order, least recently used first, and only trimmable
            // states count. For example, 20 trimmable states evict the first 4; 16 or fewer evict
            // none.
            List<ConversationState> candidates = this.workspaces.values().stream()
                .filter(this::isTrimmable).toList();
            for (int index = 0; index < candidates.size() - 16; index++) {
                ConversationState state = candidates.get(index);
                this.evict(state);
                state.clearListeners();
            }
        });
    }

    /** Returns whether discarding the retained conversation would be invisible. */
    private boolean isTrimmable(@NotNull ConversationState state) {
        // Kept whenever it has no label, has listeners, is locked or busy, has pending or changed
        // history, has an open request or has a live binding.
        if (state.getLabel() == null || state.hasListeners()
            || state.getStatus().isLocked() || state.getStatus().isBusy()
            || state.getHistory().hasPending() || state.getHistory().hasChanges()
            || this.pendingRequests.containsKey(state) || this.bindings.containsKey(state)) {
            return false;
        }
        PendingCheck check = this.pendingChecks.get(state);
        if (check == null) {
            return true;
        }
        // Without a future the state is trimmable only once its key differs from the key of the
        // unsaved edit; with a future, only after the write completed normally with true. A false
        // or failed write keeps the state.
        CompletableFuture<Boolean> future = check.getFuture();
        return future == null
            ? !check.getKey().equals(state.getStatus().getConversationKey())
            : future.isDone()
                && !future.isCompletedExceptionally() && Boolean.TRUE.equals(future.join());
    }

    /** Drops every retained object for an evicted conversation owner. */
    private void evict(@NotNull ConversationState state) {
        // Removes the state from every table and releases its binding; clearing listeners is left
        // to the callers.
        this.workspaces.values().remove(state);
        AgentBinding binding = this.bindings.remove(state);
        if (binding != null) {
            binding.release();
        }
        this.storedAgents.remove(state);
        this.snapshots.remove(state);
        this.pendingChecks.remove(state);
        this.pendingRequests.remove(state);
        this.primedAgents.remove(state);
        this.commandHandlers.remove(state);
    }

    /** Returns a repository-scoped conversation key with its local identity attached. */
    private static @Nullable ConversationKey buildSnapshot(@Nullable ConversationMeta location,
                                                               @NotNull Identified agentIdentity,
                                                               @NotNull AgentConfig2 descriptor) {
        // No loaded metadata gives no composer key, and callers pass that null on.
        if (location == null) {
            return null;
        }
        ConversationMeta identity = ConversationStore.resolve(location, agentIdentity, descriptor);
        return ConversationKey.of(identity.prompt(), identity.options(), descriptor);
    }

    private static @NotNull ConversationContext requireConversation(@NotNull AgentRunRecord record) {
        if (record.getContext() instanceof ConversationContext snapshot) {
            return snapshot;
        }
        throw new IllegalStateException("Agent snapshot requires SgAgentConversation context.");
    }

    private static @NotNull UpdateResult idleResult(@NotNull ConversationState state) {
        // Current status with no effects and not dirty.
        return new UpdateResult(state.getStatus(), List.of(), false);
    }
}
