package norterex;

import org.jetbrains.annotations.NotNull;

/** After a fetch: notes in the task's output which branches of the remote the repository has now. */
public final class RemoteUpdater {
    private RemoteUpdater() {
    }

    public static void update(@NotNull Remote remote, @NotNull String repositoryName, @NotNull ProgressMonitor trace, @NotNull Repository7 repository,
                              @NotNull CommandOutput output, @NotNull Action3 progress) throws RepositoryException {
        final String branches = repository.run(CommandOutput.NULL, CancelToken.NONE, "for-each-ref", "--format=%(refname:short)",
                                               BranchRef2.REMOTES + remote.getName() + "/");
        output.log(repositoryName + ": remote " + remote.getName() + " has " + branches.lines().count() + " branches");
    }
}
