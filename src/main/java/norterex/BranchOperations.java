/*
 * Deletes branches and tags after a confirmation dialog. If any entry is the repository's
 * checked-out branch, the whole request is refused. Once the user confirms, the refs are split
 * into at most three git commands: branch -D for local branches, branch -d -r for remote-tracking
 * ones and tag -d for tags, each submitted only if it received at least one name.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * Deletes branches and tags of a repository after asking (as the window's Delete does): local branches, remote
 * branches' local copies, tags. The checked-out branch is refused with the program's message.
 */
final class BranchOperations {
    private BranchOperations() {
    }

    static void run(@NotNull List<BranchSnapshot> branches, @NotNull ConversationRef repository, @NotNull ActionEnvironment env) {
        final ErrorReporter reporter = env.getStatusSink();
        for (BranchSnapshot branch : branches) {
            if (branch.getRef().equals(repository.getBranch())) {
                ErrorDialogs.showError("stdBranchDeleteCurrent", "Delete", "The current branch '" + branch.getRef().getShortName() + "' can't be deleted.",
                                       "Check out another branch first.", false, reporter);
                // Returns at the first current branch found, so nothing is deleted even when other
                // entries could be.
                return;
            }
        }
        final String names = branches.stream().map(branch -> "'" + branch.getRef().getShortName() + "'").collect(Collectors.joining(", "));
        new ConfirmDialog("stdBranchDelete", "Delete", "Delete " + names + "?",
                          "Commits that only these refs contain can no longer be reached from a ref.", "Delete", false, reporter).show(option -> {
            // Any answer other than CONFIRMED deletes nothing.
            if (option != ConfirmDialog.CONFIRMED) {
                return;
            }
            final List<String> local = new ArrayList<>(List.of("branch", "-D"));
            final List<String> remote = new ArrayList<>(List.of("branch", "-d", "-r"));
            final List<String> tags = new ArrayList<>(List.of("tag", "-d"));
            for (BranchSnapshot branch : branches) {
                final BranchRef2 ref = branch.getRef();
                (ref.isTag() ? tags : ref.isRemoteBranch() ? remote : local).add(ref.getShortName());
            }
            for (List<String> command : List.of(local, remote, tags)) {
                // The threshold is the count of fixed arguments: three for the remote command, two
                // otherwise. For example, ["tag", "-d"] with no tag names added is skipped.
                if (command.size() > (command == remote ? 3 : 2)) {
                    new RefCommandTask(repository, env, command.toArray(String[]::new)).submit("Delete");
                }
            }
        });
    }
}
