package norterex;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

/**
 * Whether a work tree has local changes, read with the pure-Java store: a conflict or a staged change in the index against
 * HEAD, or a tracked file that was changed or deleted in the work tree. Untracked files don't count; a file whose size and
 * modification time are those it was staged with counts as unchanged (git's stat check), else its content's blob id is
 * compared, without git's clean filters or line-ending conversion.
 */
final class WorkTreeChanges {
    private WorkTreeChanges() {
    }

    static boolean hasChanges(@NotNull Repository6 repository, @NotNull CancelToken token) throws RepositoryException {
        Path workTree = repository.getWorkTree();
        if (workTree == null) {
            return false;
        }
        CommitLabels labels = repository.getRefParser();
        IndexSnapshot index = IndexSnapshot.read(repository.getIndexFile(), labels);
        long indexModified = modifiedNanos(repository.getIndexFile());
        List<IndexEntry> entries = index.getEntries();

        CommitId head = repository.getHeadCommitOrNull();
        Set<RelativePath> headPaths = head != null ? collectPaths(head, repository) : Set.of();
        Set<RelativePath> indexPaths = new HashSet<>();
        CommitId headTree = head != null ? repository.readCommit(head).getTreeId() : null;
        for (IndexEntry entry : entries) {
            GraphException.checkCancelled(token);
            if (entry.getStage() != IndexStage.NORMAL) {
                // a conflict
                return true;
            }
            indexPaths.add(entry.getPath());
            if (headTree == null) {
                return true;
            }
            TreeEntry committed = repository.lookupEntry(entry.getPath(), false, headTree, true);
            if (committed == null || !entry.getObjectId().equals(committed.getId()) || committed.getMode() != entry.getFileMode()) {
                // staged
                return true;
            }
            if (isChanged(workTree, entry, labels, indexModified)) {
                return true;
            }
        }
        // a file deleted in the index
        return !indexPaths.containsAll(headPaths);
    }

    @NotNull
    private static Set<RelativePath> collectPaths(@NotNull CommitId head, @NotNull Repository6 repository) throws RepositoryException {
        Set<RelativePath> paths = new HashSet<>();
        for (Object path : TreeWalker2.walkTrees(head, List.of(), true, repository)) {
            paths.add((RelativePath) path);
        }
        return paths;
    }

    private static boolean isChanged(@NotNull Path workTree, @NotNull IndexEntry entry, @NotNull CommitLabels labels, long indexModified) {
        Path file = RelativePath.resolveIn(workTree, entry.getPath());
        try {
            switch (entry.getFileMode()) {
                case REGULAR_FILE, EXECUTABLE_FILE -> {
                    if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) {
                        return true;
                    }
                    if (isUnchangedSinceStaged(file, entry, indexModified)) {
                        return false;
                    }
                    return !blobId(Files.readAllBytes(file), labels).equals(entry.getObjectId());
                }
                case SYMLINK -> {
                    if (!Files.isSymbolicLink(file)) {
                        return !Files.exists(file, LinkOption.NOFOLLOW_LINKS);
                    }
                    byte[] target = Files.readSymbolicLink(file).toString().replace('\\', '/').getBytes(StandardCharsets.UTF_8);
                    return !blobId(target, labels).equals(entry.getObjectId());
                }
                default -> {
                    // submodules are not looked into
                    return false;
                }
            }
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * Whether the file has the size and modification time it was staged with, like git's stat check; a file modified not
     * before the index was written is "racily clean" and has to be compared by content.
     */
    private static boolean isUnchangedSinceStaged(@NotNull Path file, @NotNull IndexEntry entry, long indexModified) throws IOException {
        if (entry.getSize() < 0 || entry.getModifiedNanos() < 0 || (Files.size(file) & 0xffffffffL) != entry.getSize()) {
            return false;
        }
        long modified = modifiedNanos(file);
        // an index without nanoseconds holds whole seconds
        if (entry.getModifiedNanos() % 1_000_000_000L == 0) {
            modified -= modified % 1_000_000_000L;
        }
        return modified == entry.getModifiedNanos() && modified < indexModified;
    }

    private static long modifiedNanos(@NotNull Path file) {
        try {
            return Files.getLastModifiedTime(file, LinkOption.NOFOLLOW_LINKS).to(TimeUnit.NANOSECONDS);
        } catch (IOException e) {
            return Long.MAX_VALUE;
        }
    }

    /** The id git gives the content as a blob. */
    @NotNull
    static CommitId blobId(byte @NotNull [] content, @NotNull CommitLabels labels) {
        MessageDigest digest = labels.newDigest();
        digest.update(("blob " + content.length + "\0").getBytes(StandardCharsets.US_ASCII));
        digest.update(content);
        return labels.fromBytes(digest.digest());
    }
}
