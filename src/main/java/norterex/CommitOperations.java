package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Sets branches to commits, after asking: an ACTIVE local branch is checked out at its commit (created or moved there);
 * any other ref's commit is checked out as a detached HEAD. Git refuses over conflicting local changes.
 */
final class CommitOperations {
    private CommitOperations() {
    }

    static void run(@NotNull ConversationRef repository, @NotNull List<BranchUpdate> updates, @NotNull ActionEnvironment env) {
        for (BranchUpdate update : updates) {
            final BranchRef2 ref = update.ref();
            final String commit = update.commit().toHexString();
            final boolean branch = update.status() == BranchStatus.ACTIVE && ref.isLocalBranch();
            new ConfirmDialog("stdCheckout", CheckoutTexts.getLabel(),
                              branch ? "Check out branch '" + ref.getShortName() + "' at commit " + CommitLabels.format(update.commit()) + "?"
                                     : "Check out commit " + CommitLabels.format(update.commit()) + "?",
                              branch ? "The branch is set to the commit if it isn't there." : "HEAD will be detached (on no branch).",
                              CheckoutTexts.getLabel(), false, env.getStatusSink()).show(option -> {
                if (option == ConfirmDialog.CONFIRMED) {
                    new RefCommandTask(repository, env, branch ? new String[]{"checkout", "-B", ref.getShortName(), commit}
                                                              : new String[]{"checkout", "--detach", commit}).submit(CheckoutTexts.getLabel());
                }
            });
        }
    }
}
