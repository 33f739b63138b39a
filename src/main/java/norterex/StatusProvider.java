package norterex;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

/** A CI server's build states of a repository's commits, keyed by the refs that point to them. */
interface StatusProvider {
    /** The statuses of the request's commits: first the branches' statuses (a {@link StatusMap}), second the pull requests'. */
    @NotNull
    ChangeBatch loadStatuses(@NotNull StatusRequest request, @NotNull Set nodes, @NotNull ProgressMonitor progress) throws GraphException;
}
