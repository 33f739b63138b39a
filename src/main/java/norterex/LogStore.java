package norterex;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The commits a log context tracks (its node roots): the head and the commits its commit source knows. */
public interface LogStore {
    /** The tracked commits. */
    @NotNull
    Set<CommitId> getCommitIds();

    /** The commits the log is rooted at (LogContext.getExtraRefs). */
    @NotNull
    List<CommitId> getRoot();

    /** A repository's store: its head commit. */
    @NotNull
    static LogStore of(@Nullable CommitId head) {
        return new Tracked(head != null ? Set.of(head) : Set.of(), head != null ? List.of(head) : List.of());
    }

    /** A log's store: the head and the commits of its commit source. */
    @NotNull
    static LogStore of(@NotNull CommitSourceImpl source, @Nullable CommitId head, @NotNull Repository6 repository) {
        Set<CommitId> commits = new java.util.HashSet<>(source.getCommits());
        if (head != null && repository.hasCommit(head)) {
            commits.add(head);
        }
        return new Tracked(Set.copyOf(commits), head != null ? List.of(head) : List.of());
    }

    record Tracked(@NotNull Set<CommitId> commitIds, @NotNull List<CommitId> root) implements LogStore {
        @Override
        public Set<CommitId> getCommitIds() {
            return commitIds;
        }

        @Override
        public List<CommitId> getRoot() {
            return root;
        }
    }
}
