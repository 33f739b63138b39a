package norterex;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

/** The commits a log shows as one node. */
public record CommitNodeGroup(@NotNull Set<CommitId> commits) {
    @NotNull
    public Set<CommitId> getCommits() {
        return commits;
    }
}
