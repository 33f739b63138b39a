package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Once a repository tab has loaded its model: the pull requests of the repository whose review was requested from the
 * user are told to the user, one notice each (nothing when there are none, or the repository isn't known yet).
 */
final class ReviewOpener {
    private ReviewOpener() {
    }

    static void open(@Nullable ConversationRef conversation, @NotNull List<PullRequest> pullRequests, @NotNull Notifier notifier) {
        if (conversation == null) {
            return;
        }

        for (PullRequest pullRequest : pullRequests) {
            if (pullRequest.getReviewState() != ReviewState.requested) {
                continue;
            }
            final RefItem branch = pullRequest.getBranch();
            final String message = "Your review of pull request #" + pullRequest.getNumber() + " '" + pullRequest.getTitle() + "'"
                                   + (branch != null ? " (" + branch.getRef().getShortName() + ")" : "") + " of "
                                   + conversation.getPath().getFileName() + " was requested.";
            new Notification("stdReviewRequested", pullRequest.getId(), "Review Requested", message, Severity.INFO, null, true,
                             notifier).show();
        }
    }
}
