package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * What follows a reset: when the reset rewrote the working tree, the index's file stats are refreshed (git would
 * otherwise see every rewritten file as modified until its next status); then the program's view of the repository
 * (refs, index) is read again.
 */
public final class PostResetTask extends GitCommand {
    @NotNull
    private final Config2 repository;
    private final boolean workspace;

    private PostResetTask(@NotNull GitContext context, @NotNull Config2 repository, @NotNull CommandContext commandContext, boolean workspace) {
        super(context, commandContext);
        this.repository = repository;
        this.workspace = workspace;
    }

    @NotNull
    public static PostResetTask withWorkspace(@NotNull GitContext context, @NotNull Config2 repository, @NotNull CommandContext commandContext) {
        return new PostResetTask(context, repository, commandContext, true);
    }

    @NotNull
    public static PostResetTask withoutWorkspace(@NotNull GitContext context, @NotNull Config2 repository, @NotNull CommandContext commandContext) {
        return new PostResetTask(context, repository, commandContext, false);
    }

    public void run(@NotNull CommandOutput output, @NotNull Action3 progress) throws RepositoryException {
        if (workspace && repository.hasWorkTree()) {
            progress.setText("Refreshing index");
            run(CommandLine2.of("update-index", new String[]{"-q", "--refresh", "--ignore-submodules"}), output);
        }
        repository.refreshIndex();
        progress.setProgress(1, 1);
    }
}
