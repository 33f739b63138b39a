package norterex;

import org.jetbrains.annotations.NotNull;

/** git on the files of the work tree: moving a tracked file (git mv) and removing the untracked files (git clean). */
public final class WorkTreeCommand extends GitCommand {
    public WorkTreeCommand(@NotNull GitContext ctx, @NotNull CommandContext cmd) {
        super(ctx, cmd);
    }

    public void move(@NotNull RelativePath from, @NotNull RelativePath to, @NotNull CommandOutput listener) throws RepositoryException {
        run(CommandLine2.of("mv", new String[]{"--", from.getPath(), to.getPath()}), listener);
    }

    /** Removes the untracked files and directories; with {@code includeIgnored}, the ignored ones too. */
    public void clean(boolean includeIgnored, @NotNull CommandOutput listener) throws RepositoryException {
        final CommandLine2 commandLine = CommandLine2.of("clean", new String[]{"--force", "-d"});
        if (includeIgnored) {
            commandLine.add("-x");
        }
        run(commandLine, listener);
    }
}
