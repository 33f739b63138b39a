/*
 * Builds git rm command lines and runs them through the GitCommand helpers. removeAll passes an
 * explicit path list with a progress callback. removePath removes entries below one directory via
 * a glob pathspec. --force and --cached are added only when requested.
 */
package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class RemoveCommand extends GitCommand {
    public RemoveCommand(@NotNull GitContext ctx, @NotNull CommandContext cmd) {
        super(ctx, cmd);
    }

    public void removeAll(List<RelativePath> paths, boolean cached, boolean force, @NotNull CommandOutput listener, Action3 callback) throws RepositoryException {
        CommandLine2 commandLine = new CommandLine2("rm");
        if (force) {
            commandLine.add("--force");
        }
        if (cached) {
            commandLine.add("--cached");
        }

        runOnPaths(commandLine, paths, listener, callback);
    }

    public void removePath(RelativePath pathspec, boolean cached, boolean force, @NotNull CommandOutput listener) throws RepositoryException {
        final CommandLine2 commandLine = new CommandLine2("rm");
        if (force) {
            commandLine.add("--force");
        }
        if (cached) {
            commandLine.add("--cached");
        }

        commandLine.add(pathspec.getPath() + "/*");

        run(commandLine, listener);
    }
}
