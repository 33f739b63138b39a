package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A pull request of the repository's hosting provider as the branch list shows it, beside the local branch it belongs to. */
public final class PullRequest {
    /** The hosting-provider account a pull request was read with. */
    public record Account(@NotNull String id) {
        public @NotNull String getId() {
            return id;
        }
    }

    /** Where a pull request was read from. */
    public record Origin(@NotNull Account account) {
        public @NotNull Account getAccount() {
            return account;
        }
    }

    private final @NotNull String id;
    private final long number;
    private final @NotNull String title;
    private final @NotNull PullDirection direction;
    private final @NotNull Origin origin;
    private final @Nullable PullRequestDetails details;
    private final @Nullable RefItem branch;
    private final @Nullable ReviewState reviewState;

    public PullRequest(@NotNull String id, long number, @NotNull String title, @NotNull PullDirection direction, @NotNull Origin origin,
                       @Nullable PullRequestDetails details, @Nullable RefItem branch, @Nullable ReviewState reviewState) {
        this.id = id;
        this.number = number;
        this.title = title;
        this.direction = direction;
        this.origin = origin;
        this.details = details;
        this.branch = branch;
        this.reviewState = reviewState;
    }

    /** The key of the pull request, unique over the repositories of the provider. */
    public @NotNull String getId() {
        return id;
    }

    public long getNumber() {
        return number;
    }

    public @NotNull String getTitle() {
        return title;
    }

    public @NotNull PullDirection getDirection() {
        return direction;
    }

    public @NotNull Origin getOrigin() {
        return origin;
    }

    /** Null while the provider's details weren't read. */
    public @Nullable PullRequestDetails getDetails() {
        return details;
    }

    /** The branch of the repository the pull request belongs to, or null. */
    public @Nullable RefItem getBranch() {
        return branch;
    }

    public @Nullable ReviewState getReviewState() {
        return reviewState;
    }

    @Override
    public String toString() {
        return "#" + number + " " + title;
    }
}
