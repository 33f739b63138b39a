package norterex;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Fetches from a remote of the repository with git fetch (the program's SSH relay and password prompt included). */
public final class RemoteFetcher {
    @NotNull
    private final Repository7 repository;

    RemoteFetcher(@NotNull Repository7 repository) {
        this.repository = repository;
    }

    /**
     * Fetches the branch (or, without one, the refspec, else the remote's configured refspecs) from the remote; with
     * {@code prune}, remote-tracking branches the remote no longer has are removed; a depth above 0 deepens a shallow
     * clone by that many commits.
     */
    public void fetch(@NotNull Remote remote, @Nullable String branch, @Nullable String refspec, @NotNull FetchScope scope, boolean prune,
                      int depth, @NotNull FetchReporter reporter, @NotNull Action3 progress) throws RepositoryException {
        final List<String> arguments = new ArrayList<>(List.of("fetch", "--progress"));
        if (scope == FetchScope.ALL) {
            arguments.add("--tags");
        }
        if (prune) {
            arguments.add("--prune");
        }
        if (depth > 0) {
            arguments.add("--deepen=" + depth);
        }
        arguments.add(remote.getName());
        if (branch != null) {
            arguments.add(BranchRef2.HEADS + branch + ":" + BranchRef2.REMOTES + remote.getName() + "/" + branch);
        } else if (refspec != null) {
            arguments.add(refspec);
        }
        progress.setProgress(0, 1);
        reporter.log("git " + String.join(" ", arguments));
        final ChangeBatch<String, String> output = repository.runWithHelpers(CancelToken.NONE, arguments.toArray(String[]::new));
        reporter.report(output.first, output.second);
        progress.setProgress(1, 1);
    }
}
