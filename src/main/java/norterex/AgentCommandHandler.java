/*
 * Handles workflow entries of the "agent" scheme: restarting an entry reopens its Agent session,
 * and the default result deletes it. tryHandleSession first looks for a live run and opens it
 * through the UI runner. Otherwise it loads the stored process on the executor, from the
 * repository the supplier currently returns. Both paths skip conversations that AgentStorage
 * reports as pending deletion. startSession refuses while a run is live, then prepares a cleanup
 * plan, asks the confirmer, checks every plan path with the PathFilter, renders the plan and
 * returns an action that visits the removed paths.
 */
package norterex;

import com.miratra.norterex.AppContext;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Workflow handler for the {@code agent} scheme: reopens running or stored Agent CLI processes and
 * deletes Agent sessions after confirmation.
 */
public final class AgentCommandHandler implements WorkflowHandler {
    /**
     * Source of the Agent services: run lookup, detector host, event listener and metadata store.
     */
    @NotNull
    private final AppContext gitEnvironment;
    /**
     * Queried on each reopen or delete for the current repository, cast to ConversationRef. A null
     * result means nothing to reopen in tryHandleSession, while startSession rejects it through
     * Check.nonNull.
     */
    @NotNull
    private final Supplier repositorySupplier;
    /**
     * Passed to every error and warning dialog this class shows.
     */
    @NotNull
    private final ErrorReporter operationContext;
    /**
     * Receives the Runnables that open runs and show load dialogs, so those steps leave the thread
     * that produced them.
     */
    @NotNull
    private final Consumer uiRunner;
    /**
     * Runs the disk load in reopenStoredProcess away from the caller of tryHandleSession.
     */
    @NotNull
    private final Executor executor;
    /**
     * Opens a handler for a live or stored run; createRunner builds it when the first constructor
     * is used.
     */
    @NotNull
    private final AgentRunOpener sessionRunner;
    /**
     * Asked before rendering whether each plan path may be touched, and told afterwards of each
     * removed path.
     */
    @NotNull
    private final PathFilter pathAccess;
    /**
     * Asks before a deletion; a false answer makes startSession return an unsuccessful result.
     */
    @NotNull
    private final Confirmer confirmer;
    /**
     * Builds the cleanup plan for one deletion request; createPreparer supplies the default.
     */
    @NotNull
    private final Preparer preparer;

    /** Loads the stored data of an Agent session; {@code null} if there is none. */
    @Nullable
    public static ConversationResult openStoredProcess(@NotNull ConversationRef conversation, @NotNull String sessionId, @NotNull AgentDetectorHost detector) throws IOException {
        if (conversation == null) failNullCheck(0);
        if (sessionId == null) failNullCheck(1);
        if (detector == null) failNullCheck(2);
        // The detector host fills two parameters of ConversationResult.of. findStoredProcess wraps
        // a non-null result in a StoredProcessHandler.
        return ConversationResult.of(conversation, sessionId, detector, detector);
    }

    public AgentCommandHandler(@NotNull AppContext gitEnvironment, @NotNull Supplier repositorySupplier, @NotNull ClientEnvironmentFactory repositoryAccess, @NotNull ErrorReporter errorReporter, @NotNull Consumer uiRunner, @NotNull Executor executor, @NotNull Refreshable refreshable, @NotNull PathFilter pathAccess) {
        //noinspection ConstantConditions
        if (gitEnvironment == null) failNullCheck(3);
        //noinspection ConstantConditions
        if (repositorySupplier == null) failNullCheck(4);
        //noinspection ConstantConditions
        if (repositoryAccess == null) failNullCheck(5);
        //noinspection ConstantConditions
        if (errorReporter == null) failNullCheck(6);
        //noinspection ConstantConditions
        if (uiRunner == null) failNullCheck(7);
        //noinspection ConstantConditions
        if (executor == null) failNullCheck(8);
        //noinspection ConstantConditions
        if (refreshable == null) failNullCheck(9);
        //noinspection ConstantConditions
        if (pathAccess == null) failNullCheck(10);
        // The default confirmer wraps the delete dialog of AgentDeleteDialogs in an AsyncTask,
        // passing the action offset and flag through with true fixed in the third position.
        this(gitEnvironment, repositorySupplier, errorReporter, uiRunner, executor, createRunner(gitEnvironment, refreshable), pathAccess, (actionOffset, hasLiveRun) -> AsyncTask.of(() -> {
            return AgentDeleteDialogs.newWorkflowRemoveOperation(errorReporter, actionOffset, true, hasLiveRun);
        }), createPreparer(gitEnvironment, repositoryAccess));
    }

    /**
     * Same as the previous constructor, except that the run opener is supplied instead of built
     * from a Refreshable.
     */
    public AgentCommandHandler(@NotNull AppContext gitEnvironment, @NotNull Supplier repositorySupplier, @NotNull ClientEnvironmentFactory repositoryAccess, @NotNull ErrorReporter errorReporter, @NotNull Consumer uiRunner, @NotNull Executor executor, @NotNull AgentRunOpener runOpener, @NotNull PathFilter pathAccess) {
        //noinspection ConstantConditions
        if (gitEnvironment == null) failNullCheck(11);
        //noinspection ConstantConditions
        if (repositorySupplier == null) failNullCheck(12);
        //noinspection ConstantConditions
        if (repositoryAccess == null) failNullCheck(13);
        //noinspection ConstantConditions
        if (errorReporter == null) failNullCheck(14);
        //noinspection ConstantConditions
        if (uiRunner == null) failNullCheck(15);
        //noinspection ConstantConditions
        if (executor == null) failNullCheck(16);
        //noinspection ConstantConditions
        if (runOpener == null) failNullCheck(17);
        //noinspection ConstantConditions
        if (pathAccess == null) failNullCheck(18);
        this(gitEnvironment, repositorySupplier, errorReporter, uiRunner, executor, runOpener, pathAccess, (actionOffset, hasLiveRun) -> AsyncTask.of(() -> {
            return AgentDeleteDialogs.newWorkflowRemoveOperation(errorReporter, actionOffset, true, hasLiveRun);
        }), createPreparer(gitEnvironment, repositoryAccess));
    }

    /**
     * Stores every collaborator as given; the confirmer and preparer are taken directly here
     * instead of being built.
     */
    AgentCommandHandler(@NotNull AppContext gitEnvironment, @NotNull Supplier repositorySupplier, @NotNull ErrorReporter operationContext, @NotNull Consumer uiRunner, @NotNull Executor executor, @NotNull AgentRunOpener sessionRunner, @NotNull PathFilter pathAccess, @NotNull Confirmer confirmer, @NotNull Preparer preparer) {
        //noinspection ConstantConditions
        if (gitEnvironment == null) failNullCheck(19);
        //noinspection ConstantConditions
        if (repositorySupplier == null) failNullCheck(20);
        //noinspection ConstantConditions
        if (operationContext == null) failNullCheck(21);
        //noinspection ConstantConditions
        if (uiRunner == null) failNullCheck(22);
        //noinspection ConstantConditions
        if (executor == null) failNullCheck(23);
        //noinspection ConstantConditions
        if (sessionRunner == null) failNullCheck(24);
        //noinspection ConstantConditions
        if (pathAccess == null) failNullCheck(25);
        //noinspection ConstantConditions
        if (confirmer == null) failNullCheck(26);
        //noinspection ConstantConditions
        if (preparer == null) failNullCheck(27);
        this.gitEnvironment = gitEnvironment;
        this.repositorySupplier = repositorySupplier;
        this.operationContext = operationContext;
        this.uiRunner = uiRunner;
        this.executor = executor;
        this.sessionRunner = sessionRunner;
        this.pathAccess = pathAccess;
        this.confirmer = confirmer;
        this.preparer = preparer;
    }

    @Override
    @NotNull
    public String getName() {
        return "agent";
    }

    @Nullable
    @Override
    public Object handle(@NotNull WorkflowEntry entry) throws IOException {
        if (entry == null) failNullCheck(28);
        // Reads the stored session notes for the entry with the detector host of the Agent
        // services; the result may be null.
        return AgentNotes.readSession(entry, gitEnvironment.getAgentEnvironment().getDetectorHost());
    }

    @Override
    public boolean isRestartable(@NotNull WorkflowEntry entry) {
        if (entry == null) failNullCheck(29);
        // The payload must be a SessionRequest or null; any other type throws ClassCastException.
        SessionRequest request = (SessionRequest) entry.getPayload();
        if (request == null) return false;
        // This is not a pure query: when it answers true, tryHandleSession has already scheduled
        // the reopen.
        return tryHandleSession(request.getSessionId());
    }

    @Override
    @NotNull
    public WorkflowResult defaultResult(@NotNull WorkflowEntry entry) {
        if (entry == null) failNullCheck(30);
        SessionRequest request = (SessionRequest) entry.getPayload();
        // An entry without a payload counts as successful with no follow-up action.
        if (request == null) return new WorkflowResult(true, null);
        WorkflowResult result = startSession(request);
        if (result == null) failNullCheck(31);
        return result;
    }

    public boolean tryHandleSession(@NotNull String sessionId) {
        if (sessionId == null) failNullCheck(32);
        // A live run takes precedence over stored data.
        AgentRun liveRun = gitEnvironment.getAgentEnvironment().getAgentLookup().findRun(sessionId);
        if (liveRun != null) {
            // A live run whose conversation is pending deletion for its repository is not
            // reopened, and false tells the caller nothing was scheduled.
            if (liveRun.getContext() instanceof ConversationContext conversationContext && matchesRepository(conversationContext.getRepository().getPath(), sessionId)) {
                return false;
            }
            // The running session is wrapped in a RunningSessionHandler and opened through the UI
            // runner.
            uiRunner.accept((Runnable) () -> sessionRunner.openRun(wrapRunningSession(liveRun)));
            return true;
        }
        // Without a live run, the stored process is looked up in the repository the supplier
        // currently returns.
        ConversationRef repository = (ConversationRef) repositorySupplier.get();
        if (repository != null && !matchesRepository(repository.getPath(), sessionId)) {
            // True is returned before the load finishes; later failures surface only as dialogs.
            executor.execute(() -> reopenStoredProcess(repository, sessionId));
            return true;
        }
        return false;
    }

    @NotNull
    WorkflowResult startSession(@NotNull SessionRequest payload) {
        if (payload == null) failNullCheck(33);
        // Deleting a session with a live run is refused after a warning, giving an unsuccessful
        // result with no action.
        if (rejectDeleteWhileRunning(payload.getSessionId())) return new WorkflowResult(false, null);
        ConversationRef repository = Check.nonNull((ConversationRef) repositorySupplier.get());
        // Example: branch "main" resolves to refs/heads/main (see resolveRef).
        BranchRef2 ref = resolveRef(payload.getBranch());
        DeletionRequest request = new DeletionRequest(payload.getAgentSessionId(), payload.getSessionId(), payload.getAgent(), ref, payload.isManagedWorktree(), payload.getTargetCommits());
        ContextSource2 pendingChange;
        try {
            // A preparation failure shows its context in a dialog and aborts the deletion.
            pendingChange = preparer.prepare(repository, request);
        } catch (ContextualException e) {
            AgentDeleteDialogs.reportPrepareFailure(repository, e.getContext(), operationContext);
            return new WorkflowResult(false, null);
        }
        // The first argument is fixed at 1; the second tells the confirmer whether the plan has
        // output.
        if (!confirmer.confirm(1, pendingChange.hasOutput())) return new WorkflowResult(false, null);
        // Every plan path must pass the PathFilter before anything is rendered; a single refusal
        // aborts.
        if (!ensureResourcesAvailable(pendingChange)) return new WorkflowResult(false, null);
        CleanupRequest change;
        try {
            // Rendering gets CancelToken.NONE, so a CancellationException2 is treated as
            // impossible and rethrown as AssertionError.
            change = pendingChange.render(false, pendingChange.hasOutput(), Action3.NONE, CancelToken.NONE);
        } catch (CancellationException2 returnResult) {
            throw new AssertionError((Object) returnResult);
        }
        // A cancelled render and a render with failures both give an unsuccessful result; only the
        // failures get a dialog listing the targets.
        if (change.isCancelled()) return new WorkflowResult(false, null);
        if (change.hasFailures()) {
            reportCleanupFailure(AgentDeleteDialogs.formatTargetList(change.getTargets()), operationContext);
            return new WorkflowResult(false, null);
        }
        // Success carries the post-cleanup action, which is null when the render produced no
        // entries.
        return new WorkflowResult(true, createCleanupAction(change));
    }

    /**
     * Runs on the executor; every outcome ends on the UI runner, either as an opened run or as one
     * of two error dialogs.
     */
    private void reopenStoredProcess(@NotNull ConversationRef repository, @NotNull String sessionId) {
        if (repository == null) failNullCheck(34);
        if (sessionId == null) failNullCheck(35);
        AgentRunHandler process;
        try {
            process = findStoredProcess(repository, sessionId, gitEnvironment.getAgentEnvironment().getDetectorHost());
        } catch (IOException e) {
            // The exception message becomes the dialog detail; a null message is shown as an empty
            // string.
            reportLoadFailure(e.getMessage());
            return;
        }
        // null means there is no stored data for this session in the repository.
        if (process == null) {
            reportMissingProcess();
            return;
        }
        uiRunner.accept((Runnable) () -> sessionRunner.openRun(process));
    }

    private void reportMissingProcess() {
        uiRunner.accept((Runnable) () -> {
            ErrorDialogs.showError("sgAgentCliStoredProcessMissing", "Run Agent", "The selected Agent process is no longer available.", "The stored process data could not be found on disk anymore.", false, operationContext, new DialogOption[0]);
        });
    }

    private void reportLoadFailure(@Nullable String detail) {
        uiRunner.accept((Runnable) () -> {
            ErrorDialogs.showError("sgAgentCliStoredProcessLoadFailed", "Run Agent", "Could not load the selected Agent process.", detail != null ? detail : "", false, operationContext, new DialogOption[0]);
        });
    }

    /**
     * Returns true, after showing a warning, when a live run exists for the session. The warning
     * is shown on the calling thread, not through the UI runner.
     */
    private boolean rejectDeleteWhileRunning(@NotNull String sessionId) {
        if (sessionId == null) failNullCheck(36);
        AgentRun entry = gitEnvironment.getAgentEnvironment().getAgentLookup().findRun(sessionId);
        if (entry == null) return false;
        ErrorDialogs.showWarning("sgAgentCliDeleteRunningNotPossible", "Delete Agent Session", DeleteMessages.deleteBlockedMessage(), DeleteMessages.stopAgentHint(), false, operationContext);
        return true;
    }

    /**
     * Returns null for a render with no entries. Otherwise the action reads the entries when it
     * runs and passes the path of each removable entry to PathFilter.onVisit, skipping entries
     * without a path.
     */
    @Nullable
    private EdtTask createCleanupAction(@NotNull CleanupRequest change) {
        if (change == null) failNullCheck(37);
        if (((List) change.getEntries()).isEmpty()) return null;
        return ignored -> {
            for (CleanupEntry entry : change.getEntries()) {
                java.nio.file.Path path = entry.getPath();
                if (entry.isRemovable() && path != null) {
                    pathAccess.onVisit(path);
                }
            }
        };
    }

    /**
     * Entries without a path are skipped, and an empty plan passes. The loop stops at the first
     * path the PathFilter does not accept.
     */
    private boolean ensureResourcesAvailable(@NotNull ContextSource2 iterator) {
        if (iterator == null) failNullCheck(38);
        for (EntryPredicates entry : (List<EntryPredicates>) iterator.getEntries()) {
            java.nio.file.Path path = entry.getPath();
            if (path != null && !pathAccess.accepts(path)) return false;
        }
        return true;
    }

    /**
     * True means AgentStorage reports the conversation as pending deletion for this repository
     * path, which may be null. A new AgentStorage is made on each call.
     */
    private static boolean matchesRepository(@Nullable java.nio.file.Path repositoryPath, @NotNull String sessionId) {
        if (sessionId == null) failNullCheck(39);
        return new AgentStorage().isConversationPendingDeletion(repositoryPath, sessionId);
    }

    /**
     * Adapts a live run to the AgentRunHandler type that the opener accepts.
     */
    @NotNull
    private static AgentRunHandler wrapRunningSession(@NotNull AgentRun runningSession) {
        if (runningSession == null) failNullCheck(40);
        return new RunningSessionHandler(runningSession);
    }

    /**
     * Returns null when openStoredProcess finds no stored data; an IOException propagates to
     * reopenStoredProcess.
     */
    @Nullable
    private static AgentRunHandler findStoredProcess(@NotNull ConversationRef repository, @NotNull String sessionId, @NotNull AgentDetectorHost detectorHost) throws IOException {
        if (repository == null) failNullCheck(41);
        if (sessionId == null) failNullCheck(42);
        if (detectorHost == null) failNullCheck(43);
        ConversationResult result = openStoredProcess(repository, sessionId, detectorHost);
        return result != null ? new StoredProcessHandler(repository, result) : null;
    }

    /**
     * Shown on the thread running startSession, with the formatted target list as the body.
     */
    private static void reportCleanupFailure(String body, ErrorReporter context) {
        ErrorDialogs.showError("sgAgentCliCleanupFailed", "Delete Agent Session", "Could not delete Agent session.", body, false, context, new DialogOption[0]);
    }

    @NotNull
    private static BranchRef2 resolveRef(@NotNull String target) {
        //noinspection ConstantConditions
        if (target == null) failNullCheck(44);
        // Both the full name and the short name of HEAD select HEAD itself.
        if (target.equals(BranchRef2.HEAD.getName()) || target.equals(BranchRef2.HEAD.getShortName())) {
            return BranchRef2.HEAD;
        }
        // Names already under refs/ are kept, and others are taken as local branches: "feature/x"
        // becomes "refs/heads/feature/x", while "refs/tags/v1" stays as it is.
        String fullName = target.startsWith("refs/") ? target : "refs/heads/" + target;
        final BranchRef2 parsed = BranchRef2.of(fullName);
        // If BranchRef2.of cannot parse the name, an IllegalStateException with code 46 is thrown.
        if (parsed == null) failNullCheck(46);
        return parsed;
    }

    /**
     * Each prepare call builds a new AgentCleanup from the Agent services and the client
     * environment factory, with RemovalCheck.NEVER. It plans a list holding only the one request.
     */
    @NotNull
    private static Preparer createPreparer(@NotNull AppContext gitEnvironment, @NotNull ClientEnvironmentFactory repositoryAccess) {
        if (gitEnvironment == null) failNullCheck(47);
        if (repositoryAccess == null) failNullCheck(48);
        AgentServices services = gitEnvironment.getAgentEnvironment();
        Preparer preparer = (repository, request) -> {
            AgentCleanup prepareCleanup = new AgentCleanup(false, services.getAgentLookup(), repositoryAccess, RemovalCheck.NEVER, services.getMetadataStore());
            return prepareCleanup.plan(repository, List.of(request));
        };
        if (preparer == null) failNullCheck(49);
        return preparer;
    }

    /**
     * A single ForwardingListener2, combining the Agent event listener and the refreshable, is
     * created here and attached to every handler the returned opener receives.
     */
    @NotNull
    private static AgentRunOpener createRunner(@NotNull AppContext gitEnvironment, @NotNull Refreshable refreshable) {
        //noinspection ConstantConditions
        if (gitEnvironment == null) failNullCheck(50);
        //noinspection ConstantConditions
        if (refreshable == null) failNullCheck(51);
        AgentEventHandler eventListener = gitEnvironment.getAgentEnvironment().getEventListener();
        ForwardingListener2 listener = new ForwardingListener2(eventListener, refreshable);
        AgentRunOpener agentRunOpener = handler -> {
            handler.attach(listener);
        };
        if (agentRunOpener == null) failNullCheck(52);
        return agentRunOpener;
    }

    private static void failNullCheck(int n) {
        String exceptionMessage = switch (n) {
            case 31, 45, 46, 49, 52 -> "@NotNull method must not return null";
            default -> "Argument %s for @NotNull parameter must not be null";
        };
        final Object[] args = switch (n) {
            case 1, 4, 12, 20, 35, 39, 42, 48, 51 -> new Object[]{"1"};
            case 2, 5, 13, 21, 43 -> new Object[]{"2"};
            case 6, 14, 22 -> new Object[]{"3"};
            case 7, 15, 23 -> new Object[]{"4"};
            case 8, 16, 24 -> new Object[]{"5"};
            case 9, 17, 25 -> new Object[]{"6"};
            case 10, 18, 26 -> new Object[]{"7"};
            case 27 -> new Object[]{"8"};
            case 31, 45, 46, 49, 52 -> new Object[0];
            default -> new Object[]{"0"};
        };
        exceptionMessage = String.format(exceptionMessage, args);
        throw switch (n) {
            case 31, 45, 46, 49, 52 -> new IllegalStateException(exceptionMessage);
            default -> new IllegalArgumentException(exceptionMessage);
        };
    }
}
