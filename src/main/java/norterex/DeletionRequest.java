package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** An Agent conversation to delete, as its workflow note describes it. */
public final class DeletionRequest {
    private final @Nullable String sessionId;
    private final @NotNull String conversationId;
    private final @NotNull Identified agent;
    private final @NotNull BranchRef2 branch;
    private final boolean managedWorktree;
    private final @NotNull List<CommitId> commits;

    /** @param sessionId the agent's own session id; @param branch the agent execution branch */
    DeletionRequest(@Nullable String sessionId, @NotNull String conversationId, @NotNull Identified agent, @NotNull BranchRef2 branch,
                    boolean managedWorktree, @NotNull List<CommitId> commits) {
        this.sessionId = sessionId;
        this.conversationId = conversationId;
        this.agent = agent;
        this.branch = branch;
        this.managedWorktree = managedWorktree;
        this.commits = List.copyOf(commits);
    }

    public @Nullable String getSessionId() {
        return sessionId;
    }

    public @NotNull String getConversationId() {
        return conversationId;
    }

    public @NotNull Identified getAgent() {
        return agent;
    }

    public @NotNull BranchRef2 getBranch() {
        return branch;
    }

    /** Whether the conversation ran in a worktree of its own, which goes with it. */
    public boolean deletesWorktree() {
        return managedWorktree;
    }

    public @NotNull List<CommitId> getCommits() {
        return commits;
    }
}
