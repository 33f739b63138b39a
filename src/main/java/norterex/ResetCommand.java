/*
 * Wraps git reset. resetPaths unstages paths by resetting them to HEAD. checkout resets to a
 * commit in the given mode and then runs a PostResetTask, with or without workspace handling.
 * undoLastCommit moves HEAD back one commit with --soft, which keeps the index and working tree.
 */
package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class ResetCommand extends GitCommand {

    private final Config2 repository;

    @NotNull
    private final CommandContext context;

    public ResetCommand(@NotNull GitContext ctx, @NotNull Config2 repository, @NotNull CommandContext context) {
        super(ctx, context);
        this.repository = repository;
        this.context = context;
    }

    public void resetPaths(List<RelativePath> paths, @NotNull CommandOutput listener, Action3 callback) throws RepositoryException {
        // The -q flag suppresses reset's listing of unstaged paths. The given paths follow HEAD,
        // so only those paths are reset.
        final CommandLine2 command = CommandLine2.of("reset", new String[0]);
        command.add("-q");
        command.add("HEAD");
        runOnPaths(command, paths, listener, callback, 1);
    }

    public void checkout(boolean workspace, @NotNull CommandOutput listener, @NotNull Commitish commit, @NotNull ResetMode mode, Action3 callback) throws RepositoryException {
        final CommandLine2 commandLine = new CommandLine2("reset");
        commandLine.add("--" + mode.getOption());
        commandLine.add(commit.getName());
        // The trailing "--" makes git read the commit name as a revision and never as a path.
        commandLine.add("--");

        // Progress is split in two equal parts. Part 0 goes to the reset's output lines, matched
        // by the "Checking out files:" handler. Part 1 goes to the post-reset task, which runs
        // only after the reset command returns.
        final PostResetTask worker = workspace
                ? PostResetTask.withWorkspace(getContext(), repository, context)
                : PostResetTask.withoutWorkspace(getContext(), repository, context);

        run(commandLine, new ProgressCommandOutput(listener, new ProgressLineHandler(ProgressSplitter.split(callback, 0L, 2L), "Checking out files:")));

        worker.run(listener, ProgressSplitter.split(callback, 1L, 2L));
    }

    public void undoLastCommit(CommandOutput listener) throws RepositoryException {
        final CommandLine2 commandLine = new CommandLine2("reset");
        commandLine.add("--soft");
        // HEAD^ needs a parent commit, so git rejects this on a root commit.
        commandLine.add("HEAD^");
        commandLine.add("--");
        run(commandLine, listener);
    }

}
