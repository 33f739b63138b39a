package norterex;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Launches the first turn of a new conversation on the given commits. */
final class NewSessionHost implements AgentSessionHost {
    private final @NotNull ConversationRef repository;
    private final @NotNull List<CommitId> targets;
    private final @Nullable BranchRef2 selectedBranch;

    NewSessionHost(@NotNull ConversationRef repository, @NotNull List<CommitId> targets, @Nullable BranchRef2 selectedBranch) {
        this.repository = repository;
        this.targets = targets;
        this.selectedBranch = selectedBranch;
    }

    /** @param force whether the agent is told its branch, so it needs one; @param isolate whether it runs in a worktree of its own */
    @Override
    public @NotNull PreparedLaunch openSession(@NotNull Identified agent, @NotNull RunMode mode, boolean force, boolean isolate,
                                              @Nullable ClientEnvironmentFactory environments, @NotNull EventMapper eventMapper)
        throws IOException {
        return AgentSessionFactory.createConversation(agent, repository, targets, selectedBranch, force, isolate);
    }

    /** A new conversation does not go on from an earlier turn. */
    @Override
    public boolean isRunning() {
        return false;
    }

    @Override
    public @Nullable UUID getSessionId() {
        return null;
    }

    /** The settings a new conversation is started with are remembered. */
    @Override
    public boolean isPersisted() {
        return true;
    }
}
