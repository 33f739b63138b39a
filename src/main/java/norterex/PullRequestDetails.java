package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** What the hosting provider told of a pull request beyond its number and title: author, source and target. */
public final class PullRequestDetails {
    /** One end of a pull request: a branch of a repository (the repository is null where the provider didn't say). */
    public record Side(@Nullable RepoLocation repo, @NotNull BranchRef2 branch) {
        public @Nullable RepoLocation getRepo() {
            return repo;
        }

        public @NotNull BranchRef2 getBranch() {
            return branch;
        }
    }

    private final @Nullable UserInfo author;
    private final @NotNull Side source;
    private final @NotNull Side target;

    public PullRequestDetails(@Nullable UserInfo author, @NotNull Side source, @NotNull Side target) {
        this.author = author;
        this.source = source;
        this.target = target;
    }

    public @Nullable UserInfo getAuthor() {
        return author;
    }

    public @NotNull Side getSource() {
        return source;
    }

    public @NotNull Side getTarget() {
        return target;
    }
}
