package norterex;

import org.jetbrains.annotations.NotNull;

/** The repository of a hosting provider the pull requests of a local repository are made in. */
record PullRequestRef(@NotNull AzurePullRequests.Location repository) {
}
