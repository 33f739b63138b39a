/*
 * Runs git rev-list through an open Repository7 and turns its printed lines into commit ids.
 * Reachability questions go to a ReachabilityQuery on the same repository. Each list call runs one
 * command with no output sink and no cancel token.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/** Walks the commits of an open repository with git rev-list. */
final class RevisionWalker {
    @NotNull
    private final Repository7 repository;

    RevisionWalker(@NotNull Repository7 repository) {
        this.repository = repository;
    }

    @NotNull
    ReachabilityQuery newReachabilityQuery() {
        return new ReachabilityQuery(repository);
    }

    /** The commits the repository's branches, tags and HEAD point at. */
    @NotNull
    List<CommitId> getRefCommits() throws RepositoryException {
        // --no-walk stops rev-list from following parents, so only the tip commits themselves are
        // printed.
        return ids(repository.run(CommandOutput.NULL, CancelToken.NONE, "rev-list", "--no-walk", "--branches", "--tags", "--remotes", "HEAD"));
    }

    /** The given commits, newest first. */
    @NotNull
    List<CommitId> sorted(@NotNull List<CommitId> commits) throws RepositoryException {
        // For an empty list no command is run at all.
        if (commits.isEmpty()) {
            return List.of();
        }
        // --no-walk=sorted prints only the given commits, ordered newest first.
        List<String> args = new ArrayList<>(List.of("rev-list", "--no-walk=sorted"));
        commits.forEach(commit -> args.add(commit.toHexString()));
        return ids(repository.run(CommandOutput.NULL, CancelToken.NONE, args.toArray(String[]::new)));
    }

    @NotNull
    private List<CommitId> ids(@NotNull String out) {
        CommitLabels labels = repository.getConfig().getRepository().getRefParser();
        // Blank lines are dropped, and each line is stripped before the repository's ref parser
        // reads it as an id.
        return out.lines().filter(line -> !line.isBlank()).map(line -> labels.parseId(line.strip())).toList();
    }
}
