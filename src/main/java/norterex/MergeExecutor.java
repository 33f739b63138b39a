package norterex;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Merges a branch into the current branch, after the user confirms: the selected branch, or, when the selected branch is
 * the current one, the branch it is compared with (its tracked branch). Git runs off the UI thread; a failed merge
 * (conflicts, local changes in the way) shows git's message. The tab refreshes from its file monitor.
 */
final class MergeExecutor {
    private MergeExecutor() {
    }

    static void merge(@NotNull ConversationRef conversation, @NotNull BranchRef2 ref, @Nullable BranchRef2 baseRef,
                      @NotNull ClientEnvironmentFactory clients, @NotNull ErrorReporter sink) {
        final BranchRef2 current = conversation.getBranch();
        final BranchRef2 source = Objects.equals(current, ref) ? baseRef : ref;
        if (source == null) {
            ErrorDialogs.showMessage("stdMergeNothing", "Merge", "There is nothing to merge into '" + ref.getDisplayName() + "'.",
                                     "The current branch tracks no other branch; select the branch to merge.", false, sink);
            return;
        }
        final String into = current != null ? "'" + current.getDisplayName() + "'" : "HEAD";
        new ConfirmDialog("stdMerge", "Merge", "Merge '" + source.getDisplayName() + "' into " + into + "?",
                          "The commits of '" + source.getDisplayName() + "' are merged into " + into + ".", "Merge", false, sink)
            .show(option -> {
                if (option == ConfirmDialog.CONFIRMED) {
                    Thread.ofVirtual().start(() -> run(conversation, source, clients, sink));
                }
            });
    }

    private static void run(@NotNull ConversationRef conversation, @NotNull BranchRef2 source, @NotNull ClientEnvironmentFactory clients,
                            @NotNull ErrorReporter sink) {
        try (Repository7 repository = clients.createClientEnvironment(conversation)) {
            repository.run(CommandOutput.NULL, CancelToken.NONE, "merge", "--no-edit", source.getName());
        } catch (RepositoryException e) {
            final String details = e.getUserDetails();
            Cleanup.asyncExec(() -> ErrorDialogs.showError("stdMergeFailed", "Merge", "The merge of '" + source.getDisplayName() + "' failed.",
                                                           details != null && !details.isEmpty() ? details : e.getMessage(), false, sink));
        }
    }
}
