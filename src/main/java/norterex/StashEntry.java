package norterex;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/** A stash of the repository: its commit and the message `git stash list` shows for it. */
public final class StashEntry {
    @NotNull
    private final CommitId id;
    @NotNull
    private final String subject;

    public StashEntry(@NotNull CommitId id, @NotNull String subject) {
        this.id = id;
        this.subject = subject;
    }

    @NotNull
    public CommitId getId() {
        return id;
    }

    @NotNull
    public String getSubject() {
        return subject;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof StashEntry other && id.equals(other.id) && subject.equals(other.subject);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, subject);
    }
}
