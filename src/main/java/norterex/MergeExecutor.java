package norterex;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Merges a branch into the current branch, after the user confirms: the selected branch, or, when the selected branch is
 * the current one, the branch it is compared with (its tracked branch). The merge runs through the MergeHandler (git off
 * the UI thread; a failed merge - conflicts, local changes in the way - shows git's message). The tab refreshes from its
 * file monitor.
 */
final class MergeExecutor {
    private MergeExecutor() {
    }

    static void merge(@NotNull ConversationRef conversation, @NotNull BranchRef2 ref, @Nullable BranchRef2 baseRef,
                      @NotNull MergeHandler handler, @NotNull ErrorReporter sink) {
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
                    handler.merge(new MergeRequest(conversation.getPath(), List.of(source)), Map.of(), sink, () -> {
                        // the tab refreshes from its file monitor
                    });
                }
            });
    }
}
