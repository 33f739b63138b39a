package norterex;

import java.time.Instant;

import org.jetbrains.annotations.NotNull;

/** The commit a blamed line comes from, as the annotation column shows it: its id, author and date. */
public final class RevisionInfo {
    @NotNull
    private final CommitId commitId;
    @NotNull
    private final String author;
    @NotNull
    private final Instant date;

    public RevisionInfo(@NotNull CommitId commitId, @NotNull String author, @NotNull Instant date) {
        this.commitId = commitId;
        this.author = author;
        this.date = date;
    }

    @NotNull
    public CommitId getCommitId() {
        return commitId;
    }

    @NotNull
    public String getAuthor() {
        return author;
    }

    @NotNull
    public Instant getDate() {
        return date;
    }
}
