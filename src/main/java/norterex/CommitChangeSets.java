package norterex;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The program's overlap engine (the log views' "node source" for their Overlap column): the files each commit changes
 * against its first parent, read once per repository and commit, and how one commit's changes overlap those of others.
 */
public final class CommitChangeSets {
    private final Map<Path, Map<CommitId, Set<RelativePath>>> changes = new HashMap<>();

    /** The engine for the graph's repository; a commit's parents are those the graph knows. */
    @NotNull
    OverlapSource forGraph(@NotNull GraphLayout2 graph) {
        final Path workTree = graph.getRepository().getPath().toAbsolutePath().normalize();
        final Map<CommitId, Set<RelativePath>> known;
        synchronized (this) {
            known = changes.computeIfAbsent(workTree, path -> new HashMap<>());
        }
        return new RepositoryChanges(workTree, known, commit -> {
            final CommitEntry entry = graph.getNode(commit);
            return entry != null ? (List<CommitId>) entry.getParentIds() : null;
        });
    }

    /** A commit's change set, identified by the commit. */
    private record CommitChanges(@NotNull CommitId commit) implements Identifier {
    }

    /** A file two commits' changes share. */
    private record SharedFile(@NotNull RelativePath path) implements OverlapFile {
        @Override
        public @NotNull Object getId() {
            return path;
        }

        @Override
        public @NotNull String getPath() {
            return path.getPath();
        }

        @Override
        public @NotNull String getPathIn(@NotNull Identifier commit) {
            return path.getPath();
        }
    }

    private record RepositoryChanges(@NotNull Path workTree, @NotNull Map<CommitId, Set<RelativePath>> known,
                                     @NotNull Function<CommitId, List<CommitId>> parents) implements OverlapSource {
        @Override
        public @Nullable Identifier identifierOf(@NotNull CommitId commit) {
            return parents.apply(commit) != null ? new CommitChanges(commit) : null;
        }

        @Override
        public @NotNull ChangeResult computeOverlap(@NotNull Identifier commit, @NotNull io.vavr.collection.List<Identifier> others) {
            // the repository is opened only if a commit's files are not known yet, and then once for all of them
            final Repository6[] repository = new Repository6[1];
            try {
                final Set<RelativePath> own = filesOf(((CommitChanges) commit).commit(), repository);
                final Set<RelativePath> theirs = new HashSet<>();
                for (Identifier other : others) {
                    theirs.addAll(filesOf(((CommitChanges) other).commit(), repository));
                }
                final Set<RelativePath> shared = new HashSet<>(own);
                shared.retainAll(theirs);
                final MergeStatus status = shared.isEmpty() ? MergeStatus.NONE
                                           : own.equals(theirs) ? MergeStatus.EQUALSET
                                           : shared.size() == own.size() ? MergeStatus.SUBSET
                                           : shared.size() == theirs.size() ? MergeStatus.SUPERSET : MergeStatus.SHARED;
                io.vavr.collection.Set<Object> files = io.vavr.collection.HashSet.empty();
                for (RelativePath path : shared) {
                    files = files.add(new SharedFile(path));
                }
                return new ChangeResult(files, io.vavr.collection.HashSet.empty(), status, null);
            } catch (RepositoryException e) {
                return new ChangeResult(MergeStatus.ERROR);
            } finally {
                if (repository[0] != null) {
                    repository[0].close();
                }
            }
        }

        /** The files the commit changes against its first parent (all its files for a root commit). */
        @NotNull
        private Set<RelativePath> filesOf(@NotNull CommitId commit, @NotNull Repository6[] repository) throws RepositoryException {
            synchronized (known) {
                final Set<RelativePath> cached = known.get(commit);
                if (cached != null) {
                    return cached;
                }
            }
            final List<CommitId> parentIds = parents.apply(commit);
            final List<CommitId> sources = parentIds != null && !parentIds.isEmpty() ? List.of(parentIds.getFirst()) : List.of();
            final Set<RelativePath> files = new HashSet<>();
            if (repository[0] == null) {
                repository[0] = Repository6.open(workTree, null, FileSystemAccess.create(null, null));
            }
            for (Object path : TreeWalker2.walkTrees(commit, sources, false, repository[0])) {
                files.add((RelativePath) path);
            }
            synchronized (known) {
                known.put(commit, files);
            }
            return files;
        }
    }
}
