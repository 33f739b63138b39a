package norterex;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** One CI job's state for a commit, as a CI server reports it. */
interface CommitStatus {
    @NotNull String getName();

    @NotNull String getDescription();

    @Nullable CommitId getCommitId();

    @NotNull StatusState getState();

    @Nullable Date getUpdatedAt();

    @NotNull String getUrl();
}
