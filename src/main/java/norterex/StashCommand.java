package norterex;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/** git stash in the work tree: save (all changes or those of some files), apply, rename and drop a stash. */
public final class StashCommand extends GitCommand {
    public StashCommand(@NotNull GitContext ctx, @NotNull CommandContext cmd) {
        super(ctx, cmd);
    }

    /**
     * Saves the changes of the work tree and the index (of the paths only, unless empty) as a new stash and takes them
     * back out of the work tree; an empty message leaves git's "WIP on ..." message.
     */
    public void save(@NotNull String message, boolean includeUntracked, @NotNull List<RelativePath> paths,
                     @NotNull CommandOutput listener) throws RepositoryException {
        final CommandLine2 commandLine = CommandLine2.of("stash", new String[]{"push"});
        if (includeUntracked) {
            commandLine.add("--include-untracked");
        }
        if (!message.isBlank()) {
            commandLine.add("--message");
            commandLine.add(message.strip());
        }
        if (!paths.isEmpty()) {
            commandLine.add("--");
            for (RelativePath path : paths) {
                commandLine.add(path.getPath());
            }
        }
        run(commandLine, listener);
    }

    /** Applies the stash's changes to the work tree and keeps the stash; with {@code drop}, drops it afterwards. */
    public void apply(@NotNull StashItem stash, boolean drop, @NotNull CommandOutput listener) throws RepositoryException {
        run(CommandLine2.of("stash", new String[]{"apply", findName(stash)}), listener);
        if (drop) {
            drop(stash, listener);
        }
    }

    public void drop(@NotNull StashItem stash, @NotNull CommandOutput listener) throws RepositoryException {
        run(CommandLine2.of("stash", new String[]{"drop", findName(stash)}), listener);
    }

    /**
     * Gives the stash a new message: git has no rename, so the stash is dropped and its commit stored again with the message
     * (as stash@{0}; storing first would do nothing for stash@{0}, whose commit the stash ref already points at).
     */
    public void rename(@NotNull StashItem stash, @NotNull String message, @NotNull CommandOutput listener) throws RepositoryException {
        drop(stash, listener);
        run(CommandLine2.of("stash", new String[]{"store", "--message", message.strip(), stash.getCommitId().toHexString()}), listener);
    }

    // the stash's name now (stash@{n}): stashes saved or dropped since the stash was listed have moved it
    @NotNull
    private String findName(@NotNull StashItem stash) throws RepositoryException {
        final List<String> ids = new ArrayList<>();
        run(CommandLine2.of("stash", new String[]{"list", "--format=%H"}), new LineCollector(ids));
        final int index = ids.indexOf(stash.getCommitId().toHexString());
        if (index < 0) {
            throw new RepositoryException("The stash '" + stash + "' doesn't exist anymore.");
        }
        return "stash@{" + index + "}";
    }
}
