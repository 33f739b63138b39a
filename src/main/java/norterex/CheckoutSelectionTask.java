package norterex;

import java.util.List;

import com.miratra.norterex.AppContext;

import org.jetbrains.annotations.NotNull;

/**
 * Checks out a commit as the check-out prompt's answer says: the chosen branch, else the first local branch or the
 * first branch of the chosen remote at the commit, else the commit with HEAD detached.
 */
final class CheckoutSelectionTask extends CheckoutTask {
    @NotNull
    private final CommitId commitId;
    @NotNull
    private final CheckoutSelection selection;

    CheckoutSelectionTask(@NotNull ConversationRef conversation, @NotNull CommitId commitId, @NotNull CheckoutSelection selection,
                          @NotNull AbstractWindow owner, @NotNull AppContext settings, @NotNull GitSettings git, @NotNull ErrorReporter context) {
        super(conversation, null, owner, settings, git, null, context);
        this.commitId = commitId;
        this.selection = selection;
    }

    @NotNull
    @Override
    protected String[] getArguments() {
        BranchRef2 branch = selection.branch();
        if (branch == null && selection.kind() != CheckoutSelection.Kind.DETACHED) {
            final List<BranchInfo> branches = CommitTargets.collect(commitId, conversation);
            for (BranchInfo info : branches) {
                final BranchRef2 ref = info.ref();
                if (selection.kind() == CheckoutSelection.Kind.LOCAL ? ref.isLocalBranch()
                        : ref.isRemoteBranch() && ref.getShortName().startsWith(selection.remote() + "/")) {
                    branch = ref;
                    break;
                }
            }
        }
        if (branch == null) {
            return new String[]{"checkout", "--detach", commitId.toHexString()};
        }
        return branch.isLocalBranch() ? new String[]{"checkout", branch.getShortName()} : trackingArguments(branch, null);
    }
}
