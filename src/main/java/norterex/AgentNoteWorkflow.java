/*
 * Keeps per-commit Git workflow notes in step with Agent run events. handleChange passes each
 * event to a ChangeDispatcher built over this instance and the given executor. handleRunEvent
 * switches on the event kind to write, advance, move or drop notes through a WorkflowManager2
 * opened on the run's repository. The last notes written for each non-transient run are cached in
 * pendingNotes by run id, and later events read and replace that entry. Note store changes and
 * refresh calls are handed to the UI consumer, while dialog providers register on the EDT and back
 * the proxy error reporter used for failures.
 */
package norterex;

import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

/// Maintains the Git Notes that track Agent runs.
public final class AgentNoteWorkflow implements AgentChangeListener {
    /**
     * Used for failed note updates and for refresh listeners that throw.
     */
    private static final Logger LOG = LoggerFactory.getLogger("norterex.agent.notes");

    private final ClientEnvironmentFactory repository;
    private final ChangeDispatcher changeDispatcher;
    private final WorkflowStore noteStore;
    private final WorkflowExecutor noteProvider;
    private final EventMapper workflowContext;
    /**
     * Raw Consumer that receives Runnables; every call site casts its lambda to Runnable, and all
     * note store and refresh work goes through it.
     */
    private final Consumer uiExecutor;
    private final FailureReporter failureReporter;
    /**
     * Plain list with no locking, because it is only read or changed after Cleanup.assertEdt
     * succeeds.
     */
    private final List<DialogProvider> dialogProviders = new ArrayList<>();
    /**
     * Proxy that picks a dialog owner only when used, so failures reported before any provider
     * registers can still find one later.
     */
    private final ErrorReporter dialogDisplayer =
        new ProxyDialogDisplayer(this);
    /**
     * Copy-on-write, so listeners may be added or removed while notifyRefresh iterates over them.
     */
    private final CopyOnWriteArrayList<RefreshListener> refreshListeners =
        new CopyOnWriteArrayList<>();

    /// Last Git Notes written per run, keyed by runId.
    private final ConcurrentMap pendingNotes =
        new ConcurrentHashMap();

    /// Creates or reuses the workflow manager for `store`.
    ///
    /// @param store agent store
    /// @param workflowContext mapper used to build note attributes
    /// @param repository settings for the Git client environment
    /// @param provider executor for change events
    /// @param noteStore store that receives added and removed notes
    /// @param noteProvider provider of worktree note links, or null
    /// @param uiExecutor executor of note store updates
    /// @param failureReporter reporter of note failures
    /// @return selected manager
    @org.jetbrains.annotations.NotNull
    public static AgentNoteWorkflow create(
        @org.jetbrains.annotations.NotNull final AgentRunStore store,
        @org.jetbrains.annotations.NotNull final EventMapper workflowContext,
        @org.jetbrains.annotations.NotNull final ClientEnvironmentFactory repository,
        @org.jetbrains.annotations.NotNull final Executor provider,
        @org.jetbrains.annotations.NotNull final WorkflowStore noteStore,
        @Nullable final WorkflowExecutor noteProvider,
        @org.jetbrains.annotations.NotNull final Consumer uiExecutor,
        @org.jetbrains.annotations.NotNull final FailureReporter failureReporter) {
        // The arguments reach the instance only through the supplier, so they take effect only if
        // the store runs it for this class key.
        return (AgentNoteWorkflow) store.getOrCreate(
            AgentNoteWorkflow.class,
            () -> new AgentNoteWorkflow(repository, provider,
                noteStore, noteProvider, workflowContext,
                uiExecutor, failureReporter));
    }

    /// Removes the worktree note links of one run unless the store still holds it as a non-transient run.
    ///
    /// @param store agent store
    /// @param noteProvider provider of worktree note links
    /// @param worktree worktree owning the notes
    /// @param runId run whose notes must be removed
    public static void removeRunNote(
        @org.jetbrains.annotations.NotNull final AgentRunStore store,
        @org.jetbrains.annotations.NotNull final WorkflowExecutor noteProvider,
        @org.jetbrains.annotations.NotNull final Path worktree,
        @org.jetbrains.annotations.NotNull final String runId) {
        // A run still stored as non-transient keeps its links; a missing run (null) or a transient
        // one has them removed.
        AgentRun run = store.findRun(runId);
        if (run != null && !run.getRecord().isTransient()) {
            return;
        }
        // Drops every worktree note link that AgentNotes.runSelector matches for this run id.
        noteProvider.updateListener(
            worktree, (Consumer<WorkflowListener>) listener -> listener.removeNotes(AgentNotes.runSelector(runId)));
    }

    /// Reports failures with an error dialog.
    @org.jetbrains.annotations.NotNull
    public static FailureReporter defaultFailureReporter() {
        // The dialog is queued with Cleanup.asyncExec rather than shown inline, and the failure
        // text from AgentRunSupport.errorMessage is embedded between the fixed sentences.
        return (runRecord, failure, dialogDisplayer) -> Cleanup.asyncExec(
            () -> ErrorDialogs.showError(
            "sgAgentCliWorkflowNoteFailed",
            "Agent",
            "Failed to store Agent Git Note.",
            "NorteRex could not write the Git Note used to track this " +
                "Agent run.\n\n" + AgentRunSupport.errorMessage(failure) +
                "\n\nFix the repository's Agent note refs manually and retry the command.",
            false,
            dialogDisplayer,
            new DialogOption[0]));
    }

    /**
     * Private, so instances come only from create.
     */
    private AgentNoteWorkflow(
        @org.jetbrains.annotations.NotNull final ClientEnvironmentFactory repository,
        @org.jetbrains.annotations.NotNull final Executor provider,
        @org.jetbrains.annotations.NotNull final WorkflowStore noteStore,
        @Nullable final WorkflowExecutor noteProvider,
        @org.jetbrains.annotations.NotNull final EventMapper workflowContext,
        @org.jetbrains.annotations.NotNull final Consumer uiExecutor,
        @org.jetbrains.annotations.NotNull final FailureReporter failureReporter) {
        this.repository = repository;
        this.changeDispatcher = new ChangeDispatcher(this, provider);
        this.noteStore = noteStore;
        // May be null; worktree linking and syncAgentNotes are then skipped.
        this.noteProvider = noteProvider;
        this.workflowContext = workflowContext;
        this.uiExecutor = uiExecutor;
        this.failureReporter = failureReporter;
    }

    @Override
    public void handleChange(
        @org.jetbrains.annotations.NotNull final AgentEvent2 event) {
        // Does no note work itself; the dispatcher decides where and when events are handled.
        changeDispatcher.dispatch(event);
    }

    @org.jetbrains.annotations.NotNull
    public Runnable registerDialogProvider(
        @org.jetbrains.annotations.NotNull final DialogProvider provider) {
        // Registering the same provider twice fails the check.
        Cleanup.assertEdt();
        Check.isTrue(!dialogProviders.contains(provider));
        dialogProviders.add(provider);
        // The returned Runnable unregisters once; a second call fails the check because remove
        // then returns false.
        return () -> {
            Cleanup.assertEdt();
            Check.isTrue(dialogProviders.remove(provider));
        };
    }

    @org.jetbrains.annotations.NotNull
    public Runnable addRefreshListener(
        @org.jetbrains.annotations.NotNull final RefreshListener listener) {
        // No duplicate check here: adding a listener twice makes it refresh twice, and each
        // returned Runnable removes one copy.
        refreshListeners.add(listener);
        return () -> refreshListeners.remove(listener);
    }

    @org.jetbrains.annotations.NotNull
    final ErrorReporter resolveDialogDisplayer() {
        Cleanup.assertEdt();
        // Iterates a snapshot so that provider calls cannot disturb the list being walked.
        List<DialogProvider> providers = List.copyOf(dialogProviders);
        for (final DialogProvider provider : providers) {
            // The first provider with a live shell wins. For providers A (disposed shell) and B
            // (live), B is used. With no live shell, the global reporter is used only when no
            // provider exists; otherwise the first provider is used anyway.
            if (provider.hasLiveShell()) {
                return provider.getDialogDisplayer();
            }
        }
        if (providers.isEmpty()) {
            return Cleanup.getErrorReporter();
        }
        return providers.getFirst().getDialogDisplayer();
    }

    void handleRunEvent(
        @org.jetbrains.annotations.NotNull final AgentEvent2 event) {
        AgentRunRecord runRecord = event.getRun();
        // Untracked runs and runs without a ConversationContext are ignored, which lets the
        // helpers below cast the context without checking.
        if (!runRecord.isTracked() ||
            !(runRecord.getContext() instanceof ConversationContext context)) {
            return;
        }
        boolean finished;
        try {
            // True means refresh here. FINISHED yields false because finishRun already refreshes,
            // REMOVED refreshes nowhere, and SESSION, OUTPUT and LIVE_CONTROL change nothing.
            finished = switch (event.getKind()) {
                case REGISTERED -> {
                    writeRunNotes(runRecord);
                    yield true;
                }
                case PUBLISHED -> {
                    publishRunNotes(runRecord);
                    yield true;
                }
                case CONTEXT -> {
                    onContextChanged(runRecord);
                    yield true;
                }
                case FINISHED -> {
                    finishRun(runRecord, context.getRepository());
                    yield false;
                }
                case REMOVED -> {
                    removeRunNotes(runRecord);
                    yield false;
                }
                case SESSION, OUTPUT, LIVE_CONTROL -> false;
            };
        } catch (RepositoryException | RuntimeException error) {
            // On any failure the cached notes are dropped from both the cache and the note store
            // before reporting, so later events for this run find no cache and skip
            // updateRunNotes.
            deleteRunNotes((CachedRunNotes) pendingNotes.remove(runRecord.getRunId()));
            failureReporter.report(runRecord, error, dialogDisplayer);
            LOG.warn(
                "Failed to update Agent workflow note for run " +
                    runRecord.getRunId(), error);
            return;
        }
        if (finished) {
            notifyRefresh(context.getRepository());
        }
    }

    /// Writes the notes for the run's entries and links them in the worktree; unless the run is transient,
    /// remembers them as pending and passes them to the note store through the UI executor.
    private void writeRunNotes(
        @org.jetbrains.annotations.NotNull final AgentRunRecord runRecord)
        throws RepositoryException {
        ConversationRef root =
            ((ConversationContext) runRecord.getContext()).getRepository();
        Path worktree = root.getPath();
        // The environment is closed only after every note in the loop has been written or read.
        try (Repository7 repository = openEnvironment(root)) {
            WorkflowManager2 workflowManager = new WorkflowManager2(repository);
            List<NotesWorkflowHandle> updates = new ArrayList<>();
            for (final NotesWorkflowHandle entry :
                 (List<NotesWorkflowHandle>) AgentNotes.entriesOf(runRecord)) {
                // All entries receive the same state and attributes, both built from the run's
                // current record.
                updates.add(upsertNote(
                    workflowManager,
                    entry,
                    toNoteState(runRecord.getStatus()),
                    AgentNotes.buildNote(
                        runRecord,
                        workflowContext)));
            }
            CachedRunNotes cachedRunNotes = new CachedRunNotes(updates);
            // Worktree links are made even for transient runs; only the cache and note store skip
            // them.
            if (noteProvider != null && worktree != null) {
                WorkflowListener workflowListener =
                    noteProvider.getListener(worktree);
                for (final NotesWorkflowHandle note : updates) {
                    workflowListener.onWorkflowStarted(note);
                }
            }
            if (!runRecord.isTransient()) {
                pendingNotes.put(runRecord.getRunId(), cachedRunNotes);
                addNotes(updates);
            }
        }
    }

    private void publishRunNotes(
        @org.jetbrains.annotations.NotNull final AgentRunRecord runRecord)
        throws RepositoryException {
        // PUBLISHED rewrites the notes exactly as REGISTERED does, reading each note and advancing
        // it if it already exists.
        writeRunNotes(runRecord);
    }

    @org.jetbrains.annotations.NotNull
    private NotesWorkflowHandle upsertNote(
        @org.jetbrains.annotations.NotNull final WorkflowManager2 workflowManager,
        @org.jetbrains.annotations.NotNull final NotesWorkflowHandle workflow,
        @org.jetbrains.annotations.NotNull final WorkflowState state,
        @org.jetbrains.annotations.NotNull final WorkflowAttributes note)
        throws RepositoryException {
        NotesWorkflowHandle currentWorkflow;
        // Any RepositoryException from the read, not only a missing note, is taken to mean the
        // note is absent and leads to initializing it.
        try {
            currentWorkflow =
                workflowManager.readWorkflow(workflow);
        } catch (final RepositoryException ignored) {
            return workflowManager.initializeWorkflow(
                workflow,
                state,
                note,
                CommandOutput.NULL);
        }
        return workflowManager.advanceWorkflow(
            currentWorkflow,
            state,
            note,
            CommandOutput.NULL);
    }

    private void updateRunNotes(
        @org.jetbrains.annotations.NotNull final AgentRunRecord runRecord)
        throws RepositoryException {
        CachedRunNotes cachedRunNotes =
            (CachedRunNotes) pendingNotes.get(runRecord.getRunId());
        // Transient runs are never cached, so their FINISHED and CONTEXT events do nothing here.
        if (cachedRunNotes == null || cachedRunNotes.notes().isEmpty()) {
            return;
        }
        ConversationRef root =
            ((ConversationContext) runRecord.getContext()).getRepository();
        // Built in the same order as the cached notes, so the previous and current lists line up
        // note by note.
        List updates =
            new ArrayList(cachedRunNotes.notes().size());
        try (Repository7 repository = openEnvironment(root)) {
            WorkflowManager2 workflowManager = new WorkflowManager2(repository);
            for (final NotesWorkflowHandle note :
                 cachedRunNotes.notes()) {
                updates.add(workflowManager.advanceWorkflow(
                    note,
                    toNoteState(runRecord.getStatus()),
                    AgentNotes.buildNote(
                        runRecord,
                        workflowContext),
                    CommandOutput.NULL));
            }
            // The conversation id is parsed and written back out as a UUID string, and that string
            // is what syncAgentNotes looks for among the listener's workflow ids.
            syncAgentNotes(
                root,
                UuidCodec.parseUuid(runRecord.getConversationId()).toString(),
                cachedRunNotes.notes(),
                updates);
        }
        // Only the cache is replaced; the note store is neither added to nor removed from on this
        // path.
        pendingNotes.put(
            runRecord.getRunId(),
            cachedRunNotes.withNotes(updates));
    }

    private void onContextChanged(
        @org.jetbrains.annotations.NotNull final AgentRunRecord runRecord)
        throws RepositoryException {
        CachedRunNotes cached =
            (CachedRunNotes) pendingNotes.get(runRecord.getRunId());
        // With no cache, or with cached commits equal to the targets in the same order, existing
        // notes are only advanced.
        if (cached == null || cached.notes().isEmpty() ||
            sameNoteIds(cached.notes(), runRecord.getTargetCommits())) {
            updateRunNotes(runRecord);
            return;
        }
        List desired = runRecord.getTargetCommits();
        // An empty target list leaves both the notes and the cache unchanged.
        if (desired.isEmpty()) {
            return;
        }
        WorkflowAttributes mapping =
            AgentNotes.buildNote(runRecord, workflowContext);
        WorkflowState state = toNoteState(runRecord.getStatus());
        List entries = AgentNotes.entriesOf(runRecord);
        NoteDiff noteDiff = diffNotes(cached.notes(), desired);
        List reused = new ArrayList(entries.size());
        List added = new ArrayList();
        ConversationRef root =
            ((ConversationContext) runRecord.getContext()).getRepository();
        try (Repository7 repository = openEnvironment(root)) {
            WorkflowManager2 workflowManager = new WorkflowManager2(repository);
            // Each entry reuses a cached note on the same commit, or else moves a leftover note to
            // its commit, or else creates one. For cached notes on A and B and entries on B and C,
            // B is advanced, A is moved to C, and none remain.
            for (final NotesWorkflowHandle workflow : (List<NotesWorkflowHandle>) entries) {
                NotesWorkflowHandle reusedWorkflow =
                    noteDiff.takeMatching(workflow.getCommit());
                if (reusedWorkflow != null) {
                    reused.add(workflowManager.advanceWorkflow(
                        reusedWorkflow,
                        state,
                        mapping,
                        CommandOutput.NULL));
                } else {
                    NotesWorkflowHandle movedWorkflow = noteDiff.pollUnmatched();
                    if (movedWorkflow != null) {
                        NotesWorkflowHandle moved =
                            workflowManager.moveWorkflow(
                                movedWorkflow,
                                workflow.getCommit(),
                                state,
                                mapping,
                                CommandOutput.NULL);
                        reused.add(moved);
                        // Moved notes are also counted as added because their commit changed, so
                        // the note store must receive them again.
                        added.add(moved);
                    } else {
                        NotesWorkflowHandle created =
                            upsertNote(
                                workflowManager,
                                workflow,
                                state,
                                mapping);
                        reused.add(created);
                        added.add(created);
                    }
                }
            }
            // Leftovers not consumed by moves are removed from the repository before the store is
            // told.
            for (final NotesWorkflowHandle workflow :
                 noteDiff.remaining()) {
                workflowManager.removeWorkflow(
                    workflow,
                    CommandOutput.NULL);
            }
            syncAgentNotes(root, UuidCodec.parseUuid(runRecord.getConversationId()).toString(), cached.notes(), reused);
        }
        // The cache is replaced first; the store then drops the leftovers and receives the moved
        // or created notes, copied so the lambda keeps its own list.
        pendingNotes.put(runRecord.getRunId(), cached.withNotes(reused));
        deleteNotes(new ArrayList(noteDiff.remaining()));
        addNotes(added);
    }

    @org.jetbrains.annotations.NotNull
    private Repository7 openEnvironment(
        @org.jetbrains.annotations.NotNull final ConversationRef root) {
        return repository.createClientEnvironment(root);
    }

    private void finishRun(
        @org.jetbrains.annotations.NotNull final AgentRunRecord runRecord,
        @org.jetbrains.annotations.NotNull final ConversationRef root)
        throws RepositoryException {
        // Refreshes here, which is why handleRunEvent yields false for FINISHED.
        updateRunNotes(runRecord);
        notifyRefresh(root);
    }

    private void removeRunNotes(
        @org.jetbrains.annotations.NotNull final AgentRunRecord runRecord) {
        // The entry is removed for every run; transient runs stop here because their notes were
        // never added to the store.
        CachedRunNotes cached =
            (CachedRunNotes) pendingNotes.remove(runRecord.getRunId());
        if (runRecord.isTransient()) {
            return;
        }
        deleteRunNotes(cached);
    }

    /**
     * Notes whose commit vanished from current are reported through onWorkflowUpdated. Current
     * notes are announced again only if the listener already lists runId (the conversation UUID
     * from both callers) under "agent".
     */
    private void syncAgentNotes(
        @org.jetbrains.annotations.NotNull final ConversationRef root,
        @org.jetbrains.annotations.NotNull final String runId,
        @org.jetbrains.annotations.NotNull final List previous,
        @org.jetbrains.annotations.NotNull final List current) throws RepositoryException {
        Path worktree = root.getPath();
        if (noteProvider == null || worktree == null) {
            return;
        }
        WorkflowListener workflowListener =
            noteProvider.getListener(worktree);
        boolean agentExists = workflowListener
            .findWorkflowIds("agent")
            .contains(runId);
        Set retainedCommits = new HashSet();
        for (final NotesWorkflowHandle note : (List<NotesWorkflowHandle>) current) {
            retainedCommits.add(note.getCommit());
        }
        for (final NotesWorkflowHandle note : (List<NotesWorkflowHandle>) previous) {
            if (!retainedCommits.contains(note.getCommit())) {
                workflowListener.onWorkflowUpdated(note);
            }
        }
        for (final NotesWorkflowHandle note : (List<NotesWorkflowHandle>) current) {
            if (agentExists) {
                workflowListener.onWorkflowStarted(note);
            }
        }
    }

    private void addNotes(
        @org.jetbrains.annotations.NotNull final List notes) {
        // Empty lists queue nothing; otherwise the list is read later on the UI consumer, so
        // callers must not change it afterwards.
        if (notes.isEmpty()) {
            return;
        }
        uiExecutor.accept(
            (Runnable) () -> {
                for (final NotesWorkflowHandle note : (List<NotesWorkflowHandle>) notes) {
                    noteStore.add(note);
                }
            });
    }

    private void deleteRunNotes(
        @Nullable final CachedRunNotes cached) {
        // A null entry means nothing was cached, such as a transient run or a run already removed.
        if (cached == null) {
            return;
        }
        deleteNotes(cached.notes());
    }

    private void deleteNotes(
        @org.jetbrains.annotations.NotNull final List notes) {
        // Same deferred pattern as addNotes, but removing each note from the store.
        if (notes.isEmpty()) {
            return;
        }
        uiExecutor.accept(
            (Runnable) () -> {
                for (final NotesWorkflowHandle note : (List<NotesWorkflowHandle>) notes) {
                    noteStore.remove(note);
                }
            });
    }

    private void notifyRefresh(
        @org.jetbrains.annotations.NotNull final ConversationRef root) {
        // Skips queuing a task when no listener is registered.
        if (refreshListeners.isEmpty()) {
            return;
        }
        uiExecutor.accept(
            (Runnable) () -> {
                for (final RefreshListener listener :
                     refreshListeners) {
                    // A throwing listener is logged and skipped, so the listeners after it still
                    // refresh.
                    try {
                        listener.refresh(root);
                    } catch (RuntimeException error) {
                        LOG.warn(
                            "Failed to refresh Agent workflow note listener for root " +
                                root.getName(), error);
                    }
                }
            });
    }

    @org.jetbrains.annotations.NotNull
    private static WorkflowState toNoteState(
        @org.jetbrains.annotations.NotNull final AgentRunStatus status) {
        return switch (status) {
            case RUNNING -> WorkflowState.ACTIVE;
            case COMPLETED -> WorkflowState.COMPLETED;
            // Cancelled runs are marked FAILED in notes, the same as failed ones.
            case FAILED, CANCELLED -> WorkflowState.FAILED;
        };
    }

    private static boolean sameNoteIds(
        @org.jetbrains.annotations.NotNull final List left,
        @org.jetbrains.annotations.NotNull final List right) {
        // The comparison is by position, so notes on B and A against targets A and B count as
        // different and go through the full diff.
        if (left.size() != right.size()) {
            return false;
        }
        for (int i = 0; i < left.size(); i++) {
            if (!((NotesWorkflowHandle) left.get(i))
                .getCommit().equals(right.get(i))) {
                return false;
            }
        }
        return true;
    }

    @org.jetbrains.annotations.NotNull
    private static NoteDiff diffNotes(
        @org.jetbrains.annotations.NotNull final List previous,
        @org.jetbrains.annotations.NotNull final List desired) {
        // The first previous note on each desired commit is kept, keyed by commit. Duplicates and
        // notes on undesired commits queue in order for moving. For previous A1@X, A2@X, A3@Z and
        // desired X, Y, this keeps X to A1 and queues A2, A3.
        Set desiredIds = new LinkedHashSet(desired);
        Map reused = new LinkedHashMap();
        Deque moved = new ArrayDeque();
        for (NotesWorkflowHandle workflow : (List<NotesWorkflowHandle>) previous) {
            if (desiredIds.contains(workflow.getCommit()) &&
                !reused.containsKey(workflow.getCommit())) {
                reused.put(workflow.getCommit(), workflow);
                continue;
            }
            moved.addLast(workflow);
        }
        return new NoteDiff(reused, moved);
    }
}
