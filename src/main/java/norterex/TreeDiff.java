package norterex;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The files one selected commit changed against its first parent, or the files that differ between two selected commits,
 * read with the pure-Java store. With {@code reportUnchanged} the unchanged files are listed too (the file list's search
 * matches them).
 */
final class TreeDiff {
    // how many ancestors are looked through for the common ancestor of two commits
    private static final int MERGE_BASE_LIMIT = 100_000;

    private final @NotNull List<CommitFile> files;
    private final boolean diverged;
    private final @Nullable Commit2 mergeBase;

    private TreeDiff(@NotNull List<CommitFile> files, boolean diverged, @Nullable Commit2 mergeBase) {
        this.files = List.copyOf(files);
        this.diverged = diverged;
        this.mergeBase = mergeBase;
    }

    /** Compares {@code start} with {@code end}, or with its first parent when there is no end. */
    @NotNull
    static TreeDiff compute(@NotNull CommitIdRef start, @Nullable CommitIdRef end, boolean detectRenames, boolean reportUnchanged,
                            @NotNull Repository6 repository, @NotNull CancelToken token)
            throws RepositoryException {
        CommitId target = start.getCommitId();
        List<CommitId> sources;
        if (end != null) {
            sources = List.of(end.getCommitId());
        } else {
            List<CommitId> parents = repository.readTree(target).getParents();
            sources = parents.isEmpty() ? List.of() : List.of(parents.getFirst());
        }

        List<CommitFile> files = new ArrayList<>();
        new TreeWalker2(repository, detectRenames, false, reportUnchanged).walkChanges(sources, target, new ChangeVisitor() {
            @Override
            public void visit(@NotNull RefUpdate update) {
                RenameEntry rename = update.getExtra();
                files.add(new CommitFile(update.getRepo(), update.getTarget(), update.getContext(),
                                         rename != null ? new FileOrigin(rename.getSourcePath(), rename.isCopy()) : null));
            }

            @Override
            public void checkCancelled() throws RepositoryException {
                GraphException.checkCancelled(token);
            }
        });

        if (end == null) {
            return new TreeDiff(files, false, null);
        }
        CommitId base = mergeBase(target, end.getCommitId(), repository, token);
        return new TreeDiff(files, !end.getCommitId().equals(base), base != null ? repository.readTree(base) : null);
    }

    /** The changed files (with the unchanged ones if asked). */
    @NotNull
    List<CommitFile> getAdded() {
        return files;
    }

    /** Whether the source of two compared commits is no ancestor of the target, so the target lacks some of its changes. */
    boolean getRemoved() {
        return diverged;
    }

    /** The common ancestor of two compared commits; null for one commit or when there is none. */
    @Nullable
    Commit2 getMerged() {
        return mergeBase;
    }

    @Nullable
    private static CommitId mergeBase(@NotNull CommitId target, @NotNull CommitId source, @NotNull Repository6 repository,
                                      @NotNull CancelToken token) throws RepositoryException {
        Set<CommitId> ancestors = ancestors(source, repository, token);
        Deque<CommitId> queue = new ArrayDeque<>(List.of(target));
        Set<CommitId> seen = new HashSet<>(queue);
        while (!queue.isEmpty() && seen.size() < MERGE_BASE_LIMIT) {
            GraphException.checkCancelled(token);
            CommitId id = queue.removeFirst();
            if (ancestors.contains(id)) {
                return id;
            }
            for (CommitId parent : repository.readTree(id).getParents()) {
                if (seen.add(parent)) {
                    queue.addLast(parent);
                }
            }
        }
        return null;
    }

    @NotNull
    private static Set<CommitId> ancestors(@NotNull CommitId commit, @NotNull Repository6 repository, @NotNull CancelToken token)
            throws RepositoryException {
        Deque<CommitId> queue = new ArrayDeque<>(List.of(commit));
        Set<CommitId> seen = new HashSet<>(queue);
        while (!queue.isEmpty() && seen.size() < MERGE_BASE_LIMIT) {
            GraphException.checkCancelled(token);
            for (CommitId parent : repository.readTree(queue.removeFirst()).getParents()) {
                if (seen.add(parent)) {
                    queue.addLast(parent);
                }
            }
        }
        return seen;
    }
}
