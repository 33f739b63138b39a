package norterex;

import java.nio.file.Path;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Where the runs of one agent conversation happen: repository, commits, agent branch, worktree and storage. */
public final class ConversationContext implements AgentRunContext {
    private final @NotNull ConversationRef repository;
    private final @NotNull List<CommitId> refs;
    private final @NotNull Identified backend;
    private final @NotNull List<CommitId> targets;
    private final @NotNull Path worktreePath;
    private final @Nullable Path sharedRoot;
    private final boolean managed;
    private final @NotNull AgentRequest2 request;
    private final @NotNull String conversationId;
    private final @NotNull BranchRef2 branch;
    private final @Nullable BranchRef2 currentBranch;
    private final @Nullable BranchRef2 selectedBranch;

    /**
     * @param refs           the commits the conversation was started on
     * @param targets        the commits its runs start from
     * @param sharedRoot     the conversation storage directory, if the repository has a common root
     * @param managed        whether the runs happen in a worktree of their own
     * @param branch         the branch the agent works on
     * @param currentBranch  the branch checked out in the repository when the conversation started
     * @param selectedBranch the branch selected when the conversation started
     */
    ConversationContext(@NotNull ConversationRef repository, @NotNull List<CommitId> refs, @NotNull Identified backend,
                        @NotNull List<CommitId> targets, @NotNull Path worktreePath, @Nullable Path sharedRoot, boolean managed,
                        @NotNull AgentRequest2 request, @NotNull String conversationId, @NotNull BranchRef2 branch,
                        @Nullable BranchRef2 currentBranch, @Nullable BranchRef2 selectedBranch) {
        this.repository = repository;
        this.refs = List.copyOf(refs);
        this.backend = backend;
        this.targets = List.copyOf(targets);
        this.worktreePath = worktreePath;
        this.sharedRoot = sharedRoot;
        this.managed = managed;
        this.request = request;
        this.conversationId = conversationId;
        this.branch = branch;
        this.currentBranch = currentBranch;
        this.selectedBranch = selectedBranch;
    }

    public @NotNull ConversationRef getRepository() {
        return repository;
    }

    public @NotNull List<CommitId> getTargets() {
        return targets;
    }

    @Override
    public @NotNull Identified getBackend() {
        return backend;
    }

    @Override
    public @NotNull Path getWorktreePath() {
        return worktreePath;
    }

    @Override
    public @Nullable Path getSharedRoot() {
        return sharedRoot;
    }

    public boolean isManaged() {
        return managed;
    }

    public @NotNull AgentRequest2 getRequest() {
        return request;
    }

    @Override
    public @NotNull String getConversationId() {
        return conversationId;
    }

    public @NotNull BranchRef2 getBranch() {
        return branch;
    }

    /** This conversation with other target commits. */
    @NotNull ConversationContext forTarget(@NotNull List<CommitId> newTargets) {
        return new ConversationContext(repository, refs, backend, newTargets, worktreePath, sharedRoot, managed,
                                       request.withSelectedCommits(newTargets), conversationId, branch, currentBranch, selectedBranch);
    }
}
