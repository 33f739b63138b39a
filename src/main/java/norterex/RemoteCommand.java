package norterex;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/** The git commands of the Remote menu besides fetching: push, and adding, renaming, removing and changing remotes. */
final class RemoteCommand extends GitCommand {
    RemoteCommand(@NotNull GitContext context, @NotNull CommandContext commandContext) {
        super(context, commandContext);
    }

    /**
     * Pushes the local branch to the remote's branch of that name; with {@code setUpstream} the local branch tracks it
     * afterwards. A push the remote refuses fails with the remote's message.
     */
    void push(@NotNull String remote, @NotNull String localBranch, @NotNull String remoteBranch, boolean setUpstream, @NotNull CommandOutput output)
            throws RepositoryException {
        final List<String> arguments = new ArrayList<String>();
        if (setUpstream) {
            arguments.add("--set-upstream");
        }
        arguments.addAll(List.of(remote, BranchRef2.HEADS + localBranch + ":" + BranchRef2.HEADS + remoteBranch));
        run(CommandLine2.of("push", arguments.toArray(String[]::new)), output);
    }

    void add(@NotNull String name, @NotNull String url, @NotNull CommandOutput output) throws RepositoryException {
        run(CommandLine2.of("remote", new String[]{"add", "--", name, url}), output);
    }

    void rename(@NotNull String name, @NotNull String newName, @NotNull CommandOutput output) throws RepositoryException {
        run(CommandLine2.of("remote", new String[]{"rename", "--", name, newName}), output);
    }

    void remove(@NotNull String name, @NotNull CommandOutput output) throws RepositoryException {
        run(CommandLine2.of("remote", new String[]{"remove", "--", name}), output);
    }

    /** Sets the remote's URL. */
    void setUrl(@NotNull String name, @NotNull String url, @NotNull CommandOutput output) throws RepositoryException {
        run(CommandLine2.of("remote", new String[]{"set-url", "--", name, url}), output);
    }
}
