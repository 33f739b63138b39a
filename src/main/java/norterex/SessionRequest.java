/*
 * Holds one Agent conversation's ids, agent, branch, worktree flag and target commits; every field
 * is final and only read through getters.
 */
package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The Agent conversation a workflow note describes. */
public final class SessionRequest {
    private final @Nullable String agentSessionId;
    private final @NotNull String sessionId;
    private final @NotNull Identified agent;
    private final @NotNull String branch;
    private final boolean managedWorktree;
    private final @NotNull List<CommitId> targetCommits;

    /** @param agentSessionId the agent's own session id; @param sessionId the conversation id */
    SessionRequest(@Nullable String agentSessionId, @NotNull String sessionId, @NotNull Identified agent, @NotNull String branch,
                   boolean managedWorktree, @NotNull List<CommitId> targetCommits) {
        this.agentSessionId = agentSessionId;
        this.sessionId = sessionId;
        this.agent = agent;
        this.branch = branch;
        this.managedWorktree = managedWorktree;
        // List.copyOf keeps an unmodifiable copy, so later changes to the caller's list don't
        // reach this request; it throws on a null element.
        this.targetCommits = List.copyOf(targetCommits);
    }

    /**
     * May be null, unlike getSessionId, which always returns the conversation id given at
     * construction.
     */
    public @Nullable String getAgentSessionId() {
        return agentSessionId;
    }

    /** The conversation id. */
    public @NotNull String getSessionId() {
        return sessionId;
    }

    public @NotNull Identified getAgent() {
        return agent;
    }

    /** The agent execution branch. */
    public @NotNull String getBranch() {
        return branch;
    }

    public boolean isManagedWorktree() {
        return managedWorktree;
    }

    /**
     * The unmodifiable copy made in the constructor; callers can't add or remove commits through
     * it.
     */
    public @NotNull List<CommitId> getTargetCommits() {
        return targetCommits;
    }
}
