package norterex;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The agent runs of the application. It keeps each run's record up to date, writes the runs of conversations to
 * their storage, and tells the runs' listeners and its subscribers about every change.
 */
public final class AgentRunStore {
    private static final Logger LOG = LoggerFactory.getLogger("norterex.agent.processes");

    private final @NotNull EventMapper mapper;
    private final @NotNull Map<UUID, AgentRun> runs = new LinkedHashMap<>();
    private final @NotNull List<AgentChangeListener> subscribers = new CopyOnWriteArrayList<>();
    private final @NotNull Map<Class<?>, Object> services = new HashMap<>();

    public AgentRunStore(@NotNull EventMapper mapper) {
        this.mapper = mapper;
    }

    /**
     * Registers a new run; returns {@code null} if a run of the same conversation is still going on. The prompt is
     * given twice by the launchers (as prompt and as the name of their command); the transcript is what the
     * conversation showed before.
     */
    public synchronized @Nullable AgentRun create(@NotNull UUID runId, @NotNull AgentRunContext context, @NotNull List<String> command,
                                                  @NotNull String prompt, @NotNull String name, @NotNull EditRequest options,
                                                  @Nullable String sessionId, int turn, @NotNull Transcript transcript,
                                                  @Nullable CommitId startCommit, boolean newBranch, boolean forced) {
        AgentRun active = findRun(context.getConversationId());
        if (active != null && active.getRecord().getStatus().isRunning()) {
            return null;
        }
        AgentRunRecord record = new AgentRunRecord(runId, context, command, prompt, options, sessionId, turn, transcript, AgentRunStatus.RUNNING,
                                                   List.of(), null, null, null, 0L, 0L, false);
        AgentRun run = new AgentRun(record, mapper.map(context.getBackend()), startCommit, newBranch, forced);
        runs.put(runId, run);
        return run;
    }

    /** Confirms a prepared run. */
    public void record(@NotNull AgentRunRecord record) {
        AgentRun run = get(record.getRunId());
        if (run != null) {
            fire(run, AgentRunPhase.PUBLISHED, run.getRecord().withPublished());
        }
    }

    /** Drops a prepared run that is not going to be started. */
    public void record(@NotNull UUID runId) {
        remove(runId);
    }

    /** Starts the run: its conversation storage gets an open update, and the run is written to it. */
    void beginRun(@NotNull AgentRun run) throws IOException {
        AgentRunRecord record = run.getRecord().withStart(System.currentTimeMillis());
        Path storage = run.getContext().getSharedRoot();
        if (storage != null) {
            AgentFileSystem fs = AgentPaths.openAgentStoreFor(storage);
            run.storageUpdate = new AgentStorage().beginUpdate(fs);
            ConversationStore.writeRun(fs, record);
        }
        fire(run, AgentRunPhase.REGISTERED, record);
    }

    /** Takes one output line of the run, unless its backend filters it out. */
    void appendMessage(@NotNull AgentRun run, @NotNull OutputLine message) throws IOException {
        OutputLine line = run.getRegistry().getFilter().filter(message);
        if (line == null) {
            return;
        }
        AgentRunRecord record;
        synchronized (run) {
            List<OutputLine> output = new ArrayList<>(run.getRecord().getOutput());
            output.add(line);
            record = run.getRecord().withOutput(output);
            run.setRecord(record);
        }
        Path storage = run.getContext().getSharedRoot();
        if (storage != null) {
            ConversationStore.appendLine(AgentPaths.openAgentStoreFor(storage), record, line);
        }
        announce(run, AgentRunPhase.OUTPUT, record);
    }

    void updateSession(@NotNull AgentRun run, @NotNull String sessionId) throws IOException {
        store(run, AgentRunPhase.SESSION, run.getRecord().withSession(sessionId));
    }

    /** Notes the commit the run's agent branch was at when the run started, and whether the run made the branch. */
    void recordCommit(@NotNull AgentRun run, @NotNull CommitId commit, boolean created) {
        LOG.info("Agent launcher branch " + (created ? "created" : "found") + " at " + commit + " (runId='" + run.getRunId() + "')");
        run.setTargetCommit(commit);
    }

    /** Moves the run's conversation on to new target commits. */
    void recordCommit(@NotNull AgentRun run, @NotNull ConversationContext context) throws IOException {
        store(run, AgentRunPhase.CONTEXT, run.getRecord().withContext(context));
    }

    void complete(@NotNull AgentRun run, @NotNull AgentRunStatus status, @Nullable String message, @Nullable Integer exitCode,
                  @Nullable String result) {
        AgentRunRecord record;
        synchronized (run) {
            record = run.getRecord().withEnd(status, message, exitCode, result, System.currentTimeMillis());
            run.setRecord(record);
        }
        Path storage = run.getContext().getSharedRoot();
        if (storage != null) {
            try {
                ConversationStore.writeRun(AgentPaths.openAgentStoreFor(storage), record);
            } catch (IOException e) {
                LOG.warn("Could not store the end of Agent run " + run.getRunId() + ": " + e);
            }
        }
    }

    /** Ends the run: the update of its conversation storage is closed. */
    void endRun(@NotNull AgentRun run) {
        UpdateHandle update = run.storageUpdate;
        run.storageUpdate = null;
        if (update != null) {
            try {
                update.close();
            } catch (IOException e) {
                LOG.warn("Could not finish the Agent storage update of run " + run.getRunId() + ": " + e);
            }
        }
        announce(run, AgentRunPhase.FINISHED, run.getRecord());
    }

    public void remove(@NotNull UUID runId) {
        AgentRun run;
        synchronized (this) {
            run = runs.remove(runId);
        }
        if (run != null) {
            fire(run, AgentRunPhase.REMOVED, run.getRecord());
        }
    }

    /** The run with the given run id, or the latest run of the conversation with the given id. */
    public synchronized @Nullable AgentRun findRun(@NotNull String id) {
        AgentRun found = null;
        for (AgentRun run : runs.values()) {
            if (run.getRunId().toString().equals(id) || run.getRecord().getConversationId().equals(id)) {
                found = run;
            }
        }
        return found;
    }

    public synchronized @NotNull List<AgentRunRecord> getRuns() {
        return runs.values().stream().map(AgentRun::getRecord).toList();
    }

    public synchronized @NotNull List<AgentRun> getRunningProcesses() {
        return runs.values().stream().filter(run -> run.getRecord().getStatus().isRunning() && !run.getRecord().isTransient()).toList();
    }

    public boolean isIdle() {
        return getRunningProcesses().isEmpty();
    }

    public void stopAll() {
        for (AgentRun run : getRunningProcesses()) {
            run.interrupt();
        }
    }

    /** The service of the given class that belongs to this store, made on first use; it gets the run changes if it listens. */
    public synchronized @NotNull Object getOrCreate(@NotNull Class<?> type, @NotNull Supplier<?> factory) {
        Object service = services.get(type);
        if (service == null) {
            service = factory.get();
            services.put(type, service);
            if (service instanceof AgentChangeListener listener) {
                subscribers.add(listener);
            }
        }
        return service;
    }

    public @NotNull Runnable subscribe(@NotNull AgentChangeListener listener) {
        subscribers.add(listener);
        return () -> subscribers.remove(listener);
    }

    private synchronized @Nullable AgentRun get(@NotNull UUID runId) {
        return runs.get(runId);
    }

    private void store(@NotNull AgentRun run, @NotNull AgentRunPhase phase, @NotNull AgentRunRecord record) throws IOException {
        Path storage = run.getContext().getSharedRoot();
        if (storage != null && run.storageUpdate != null) {
            ConversationStore.writeRun(AgentPaths.openAgentStoreFor(storage), record);
        }
        fire(run, phase, record);
    }

    private void fire(@NotNull AgentRun run, @NotNull AgentRunPhase phase, @NotNull AgentRunRecord record) {
        run.setRecord(record);
        announce(run, phase, record);
    }

    private void announce(@NotNull AgentRun run, @NotNull AgentRunPhase phase, @NotNull AgentRunRecord record) {
        AgentEvent2 event = new AgentEvent2(phase, record);
        run.fire(event);
        for (AgentChangeListener subscriber : subscribers) {
            subscriber.handleChange(event);
        }
    }
}
