/*
 * Turns run options into a prepared agent launch, then either commits and starts it or sets it
 * aside. prepare opens a session from the request, builds the tool provider through AgentLauncher2
 * and creates the run through AgentRunSupport, then bundles all three into an AgentResult.
 * prepareAsync does the same work off the UI thread. execute is the second step: a declined result
 * has its run id passed to the run store and a detached state returned, while an accepted one is
 * recorded, may update the background setting and is started on the given executor. The static
 * factories choose a session host from a snapshot, a retry of an earlier run, or a new
 * conversation.
 */
package norterex;

import java.io.IOException;
import java.text.ParseException;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Prepares agent runs and starts them.
 */
public final class AgentLauncher {
    private final @NotNull AgentConfig2 settings;
    private final @NotNull AgentRunStore runner;
    private final @Nullable ClientEnvironmentFactory session;
    private final boolean lenient;
    private final @NotNull AgentConnector repository;
    private final @NotNull AgentFileStore store;
    private final @NotNull EventMapper toolFactory;

    /**
     * List.copyOf takes an unmodifiable copy, so later changes to the caller's list don't reach
     * the host; a null element throws NullPointerException.
     */
    public static @NotNull AgentSessionHost forNewConversation(@NotNull ConversationRef conversationRef,
                                                               @NotNull List missingFields,
                                                               @Nullable BranchRef2 writableBranch) {
        return new NewSessionHost(conversationRef, List.copyOf(missingFields), writableBranch);
    }

    public static @NotNull AgentSessionHost create(@NotNull ConversationRef conversationRef,
                                                   @NotNull List missingFields,
                                                   @Nullable BranchRef2 writableBranch,
                                                   @Nullable AgentRun retryRequest,
                                                   @Nullable SessionSnapshot snapshot) {
        // Precedence is snapshot, then retry request, then new conversation. When both a snapshot
        // and a retryRequest are given, the retry is ignored, and conversationRef, missingFields
        // and writableBranch are used only when both are null.
        return snapshot != null
            ? forSnapshot(snapshot, true)
            : retryRequest != null
            ? snapshotContext(retryRequest)
            : forNewConversation(conversationRef, missingFields, writableBranch);
    }

    public static @NotNull AgentSessionHost forSnapshot(@NotNull SessionSnapshot snapshot,
                                                        boolean persistRunRecord) {
        // The session id and record are left null here; snapshotContext fills them when the host
        // is built for a retry.
        return new SnapshotSessionHost(snapshot, persistRunRecord, null, null);
    }

    public AgentLauncher(@NotNull AgentConfig2 sessionSettings,
                         @NotNull AgentRunStore runRecordStore,
                         @Nullable ClientEnvironmentFactory clientFactory,
                         boolean verbose,
                         @NotNull AgentConnector connectorFactory,
                         @NotNull AgentFileStore fileStore,
                         @NotNull EventMapper eventMapperFactory) {
        // settings, runner and repository are null-checked; session may be null and is handed as
        // is to openSession and startRun.
        this.settings = Check.requireNonNull(sessionSettings);
        this.runner = Check.requireNonNull(runRecordStore);
        this.session = clientFactory;
        // The verbose flag is kept as lenient and is only forwarded to AgentRunSupport.startRun.
        this.lenient = verbose;
        this.repository = Check.requireNonNull(connectorFactory);
        this.store = fileStore;
        this.toolFactory = eventMapperFactory;
    }

    /**
     * Builds the launch, its tools and its run for the given options.
     *
     * @return a prepared result, or {@code null} if no run was created
     */
    public @Nullable AgentResult prepare(@NotNull RunOptions options) throws IOException, ParseException {
        // Whether the launch mode uses an execution branch decides the persisted flag that
        // openSession receives.
        boolean persisted = settings.usesExecutionBranch(options.getLaunchMode());
        PreparedLaunch launch = options.getRequest().openSession(
            settings.getType(), options.getLaunchMode(), persisted,
            settings.isUseManagedWorktree(), session, toolFactory
        );
        ConversationContext next = launch.getContext();
        // The tools are built from the worktree, repository directory, request and conversation id
        // of the context that openSession returned, not from the original options; the flag passed
        // is true when the launch is not a compose launch.
        ToolProvider tools = AgentLauncher2.createRun(
            settings, store, repository,
            next.getWorktreePath(),
            next.getRepository().getRepoDir(),
            options.getName(),
            options.getMode(),
            next.getRequest(),
            !launch.isComposeLaunch(),
            launch.getArgs(),
            launch.getTitle(),
            next.getConversationId()
        );
        // The last argument is true when the caller is interactive or the request is already
        // running. A null run means nothing was created, and prepare then returns null instead of
        // a result.
        AgentRun run = AgentRunSupport.createRun(
            runner, launch.getRunId(), next, tools,
            options.getName(),
            options.getMode(),
            launch.getTitle(),
            launch.getMaxTurns(),
            launch.getTranscript(),
            launch.getHead(),
            launch.isResumable(),
            options.isInteractive() || options.getRequest().isRunning()
        );
        return run != null
            ? new AgentResult(
                options.getName(),
                options.getMode(),
                options.isInteractive(),
                options.getRequest(),
                launch,
                tools,
                run
            )
            : null;
    }

    /**
     * Runs {@link #prepare(RunOptions)} on {@code backgroundExecutor} and delivers the result
     * to {@code eventHandler} on {@code uiExecutor}.
     */
    public void prepareAsync(@NotNull Executor backgroundExecutor,
                             @NotNull Executor uiExecutor,
                             @NotNull RunOptions options,
                             @NotNull AgentEventSink2 eventHandler) {
        // Preparation runs on backgroundExecutor, and each reported outcome is handed to
        // uiExecutor, so eventHandler is called only there.
        backgroundExecutor.execute(() -> {
            try {
                AgentResult result = prepare(options);
                // A null result, meaning no run was created, is reported as completion with no
                // event.
                if (result == null) {
                    uiExecutor.execute(eventHandler::onComplete);
                    return;
                }
                uiExecutor.execute(() -> eventHandler.onEvent(result));
            } catch (IOException | ParseException e) {
                // The message is built on the background thread, so only the string crosses to the
                // UI executor.
                String text = AgentRunSupport.errorMessage(e);
                uiExecutor.execute(() -> eventHandler.onText(text));
            }
        });
    }

    /**
     * Performs the chain's data-model changes (record / mark-accepted-and-started).
     * Does NOT add a UI job.
     */
    public @NotNull LaunchState execute(@NotNull Executor backgroundExecutor,
                                       @NotNull AgentResult result,
                                       boolean accepted,
                                       @NotNull Consumer<AgentRun> onStarted) {
        // A declined launch hands the run id to the run store and returns a detached state without
        // starting anything.
        if (!accepted) {
            removeDraft(result);
            return LaunchState.detached();
        }

        // The record and the background preference are committed before startBackgroundRun, so
        // both are in place when startRun is called.
        commitLaunch(result);
        // Only non-interactive runs notify onStarted and return a running state; interactive ones
        // return finished, even though their run is started in the background too.
        if (!result.isInteractive()) {
            onStarted.accept(result.getRun());
        }
        startBackgroundRun(backgroundExecutor, result);
        return result.isInteractive() ? LaunchState.finished() : LaunchState.running(result.getRun());
    }

    private void commitLaunch(@NotNull AgentResult result) {
        // A null record is skipped, so nothing is recorded for it.
        if (result.getRecord() != null) {
            runner.record(result.getRecord());
        }
        if (result.getPlan().isPersisted()) {
            // Only persisted plans save this setting: a non-interactive launch stores true and an
            // interactive one stores false.
            settings.setRunInBackground(!result.isInteractive());
        }
    }

    private void removeDraft(@NotNull AgentResult result) {
        runner.record(result.getRun().getRunId());
    }

    private void startBackgroundRun(@NotNull Executor backgroundExecutor, @NotNull AgentResult result) {
        AgentRunSupport.startRun(
            backgroundExecutor,
            runner,
            session,
            lenient,
            result.getRun(),
            result.getTools()
        );
    }

    /**
     * Rebuilds a snapshot for retrying an earlier run. The record's context must be a
     * ConversationContext, or IllegalStateException is thrown. The third snapshot argument is
     * derived from the record's kind, the transcript comes from conversationSoFar, and the run
     * record is persisted unless the record is transient.
     */
    private static @NotNull AgentSessionHost snapshotContext(@NotNull AgentRun run) {
        AgentRunRecord record = run.getRecord();
        return new SnapshotSessionHost(
            new SessionSnapshot(requireSgConversation(record), record.getTitle(), record.getKind() + 1,
                conversationSoFar(run), record.getSessionId()),
            !record.isTransient(),
            record.getSessionId(),
            record
        );
    }

    /** The transcript the next turn goes on from: the run's earlier transcript and the run's own items. */
    static @NotNull Transcript conversationSoFar(@NotNull AgentRun run) {
        // On success the earlier transcript gains one turn: the record's prompt paired with the
        // items resolved from the agents loaded from the run's output, for the record's status.
        Transcript earlier = run.getRecord().getTranscript();
        try {
            AgentRegistry registry = run.getRegistry();
            return earlier.withTurn(run.getRecord().getPrompt(), registry.resolve(registry.loadAgents(run.getOutput()), run.getRecord().getStatus()).getItems());
        } catch (IOException e) {
            // If loading the agents fails, the earlier id, items and turns are kept, no turn is
            // added, and the third flag is set to true.
            return new Transcript(earlier.id(), earlier.items(), true, earlier.turns());
        }
    }

    private static @NotNull Transcript buildChain(@NotNull AgentRunRecord record,
                                                  @NotNull EventMapper mapper) throws IOException {
        // One run entry from buildContext comes first, then each output line tagged with the run
        // id in output order; the result is merged onto the record's existing transcript using
        // default options.
        TranscriptBuilder builder = new TranscriptBuilder(record.getConversationId(), TranscriptOptions.DEFAULT);
        builder.addRun(buildContext(record, mapper), true);
        for (OutputLine line : record.getOutput()) {
            builder.addLine(record.getRunId().toString(), line);
        }
        return TranscriptFactory.build(record.getTranscript(), builder.build(), TranscriptOptions.DEFAULT);
    }

    private static @NotNull RunSnapshot buildContext(@NotNull AgentRunRecord record,
                                                     @NotNull EventMapper mapper) {
        // The pattern match yields null for any other context type, so the working directory in
        // both RunMeta and the snapshot can be null.
        java.nio.file.Path workingDirectory = record.getContext() instanceof ConversationContext context ? context.getWorktreePath() : null;
        // The start time fills both the meta and the snapshot start. The agent is stored as is and
        // also mapped through the EventMapper, and RunMeta always gets an empty list.
        return new RunSnapshot(
            record.getRunId().toString(),
            new RunMeta(
                record.getPrompt(),
                record.getOptions().getModel(),
                record.getStartTime(),
                workingDirectory,
                List.of(),
                record.getOptions().getReasoningEffort()
            ),
            record.getStartTime(),
            null,
            workingDirectory,
            record.getAgent(),
            record.getEndTime(),
            record.getStatus(),
            record.getExitCode(),
            record.getErrorText(),
            mapper.map(record.getAgent()),
            true
        );
    }

    private static @NotNull ConversationContext requireSgConversation(@NotNull AgentRunRecord record) {
        if (record.getContext() instanceof ConversationContext context) {
            return context;
        }
        throw new IllegalStateException("Agent snapshot requires SgAgentConversation context.");
    }
}
