/*
 * Reads the develop branch name from gitflow.branch.develop in the repository config. When it is
 * set, the operation gets a FeatureTarget for that local branch with the remotes found for it.
 * When it is not set, an error dialog shows and the operation is not called. The pull remote comes
 * from branch.<name>.remote. The push remote comes from branch.<name>.pushRemote, else from
 * remote.pushDefault.
 */
package norterex;

import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Finds the target of a feature operation: the develop branch of the repository's Git-Flow settings with the remotes it
 * pulls from and pushes to; without Git-Flow settings the operation is refused with the program's message.
 */
final class FeatureTargetChooser {
    private FeatureTargetChooser() {
    }

    static void choose(@NotNull String operationId, @NotNull BranchSelection selection, @NotNull ConversationRef repository,
                       @NotNull ActionContext ctx, @NotNull ErrorReporter dialogParent, @NotNull Consumer<FeatureTarget> operation) {
        final Repository config = repository.getConfigFile();
        final String develop = config.getString("gitflow", "branch", "develop");
        if (develop == null) {
            ErrorDialogs.showError("stdFeatureNotConfigured", operationId, "Git-Flow is not configured for this repository.",
                                   "Configure the features first.", false, dialogParent);
            return;
        }
        operation.accept(new FeatureTarget(BranchRef2.forLocalBranch(develop), findRemotes(config, repository.getRemotes(), develop)));
    }

    @Nullable
    private static RemotePair findRemotes(@NotNull Repository config, @NotNull Remotes remotes, @NotNull String branch) {
        // With no pull remote (the key is unset or names no existing remote), the target has null
        // remotes, even where a push remote is configured.
        final Remote pull = find(remotes, config.getString("branch", branch, "remote"));
        if (pull == null) {
            return null;
        }
        String push = config.getString("branch", branch, "pushRemote");
        if (push == null) {
            push = config.getString("remote", null, "pushDefault");
        }
        final Remote pushRemote = find(remotes, push);
        // A push name that matches no remote falls back to the pull remote: with pushRemote
        // "mirror" and no remote of that name, pushes go to the pull remote.
        return new RemotePair(pull, pushRemote != null ? pushRemote : pull);
    }

    @Nullable
    private static Remote find(@NotNull Remotes remotes, @Nullable String name) {
        for (Remote remote : remotes.getAll()) {
            // A null name never equals a remote's name, so find returns null for an unset key.
            if (remote.getName().equals(name)) {
                return remote;
            }
        }
        return null;
    }
}
