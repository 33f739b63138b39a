package norterex;

import java.io.IOException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A live agent run: its current record, its listeners, and the means to steer or stop it. */
public final class AgentRun {
    private final @NotNull AgentRegistry registry;
    private final @Nullable CommitId startCommit;
    private final boolean newBranch;
    private final boolean forced;
    private final @NotNull List<AgentEventListener> listeners = new CopyOnWriteArrayList<>();
    private volatile @NotNull AgentRunRecord record;
    private volatile @Nullable CommitId targetCommit;
    private volatile boolean cancelled;
    private volatile @Nullable Steerer steerer;
    @Nullable UpdateHandle storageUpdate;

    AgentRun(@NotNull AgentRunRecord record, @NotNull AgentRegistry registry, @Nullable CommitId startCommit, boolean newBranch,
             boolean forced) {
        this.record = record;
        this.registry = registry;
        this.startCommit = startCommit;
        this.newBranch = newBranch;
        this.forced = forced;
    }

    public @NotNull AgentRunRecord getRecord() {
        return record;
    }

    void setRecord(@NotNull AgentRunRecord record) {
        this.record = record;
    }

    public @NotNull UUID getRunId() {
        return record.getRunId();
    }

    public @NotNull AgentRunContext getContext() {
        return record.getContext();
    }

    /** The conversation the run belongs to, if it belongs to one. */
    public @Nullable ConversationContext getConversation() {
        return record.getContext() instanceof ConversationContext conversation ? conversation : null;
    }

    public @NotNull List<OutputLine> getOutput() {
        return record.getOutput();
    }

    /** How the backend of the run reads its output. */
    @NotNull AgentRegistry getRegistry() {
        return registry;
    }

    /** The commit the agent branch is made at if it is missing, or null if the run has no agent branch. */
    @Nullable CommitId getStartCommit() {
        return startCommit;
    }

    /** Whether the run starts a new conversation, whose agent branch must not exist yet. */
    boolean failIfBranchExists() {
        return newBranch;
    }

    /** Whether the agent branch and worktree are removed after the run if the agent left the branch where it started. */
    boolean isForced() {
        return forced;
    }

    /** The commit the agent branch was at when the run started. */
    @Nullable CommitId getTargetCommit() {
        return targetCommit;
    }

    void setTargetCommit(@Nullable CommitId commit) {
        targetCommit = commit;
    }

    public @NotNull CancelToken getCancelToken() {
        return () -> cancelled;
    }

    /** Lets the running agent take steering messages while it runs. */
    @NotNull SteeringBinder getOptions() {
        return newSteerer -> {
            steerer = newSteerer;
            return () -> steerer = null;
        };
    }

    public void addListener(@NotNull AgentEventListener listener) {
        listeners.add(listener);
    }

    public void removeListener(@NotNull AgentEventListener listener) {
        listeners.remove(listener);
    }

    void fire(@NotNull AgentEvent2 event) {
        for (AgentEventListener listener : listeners) {
            listener.onEvent(event);
        }
    }

    public void interrupt() {
        cancelled = true;
    }

    /** Sends a message to the running agent. */
    public @NotNull CompletableFuture<Void> steer(@NotNull String message) {
        Steerer current = steerer;
        return current != null ? current.steer(message)
                               : CompletableFuture.failedFuture(new IOException("The Agent does not take messages now."));
    }
}
