/*
 * Pairs removed and added files of a tree walk into renames and collects them in a RenameResult
 * keyed by old and new path. Exact matches come first, by equal object id, and get score 100. Only
 * if the remaining removed-times-added pair count stays within the square of the configured rename
 * limit, similar pairs are scored over line hashes and matched greedily from the highest score
 * down. The line hash index of each object is built once per detect call and reused across all
 * pairs that use the object.
 */
package norterex;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Finds renames among the removed and added files of a tree walk, like git: first files with the same
 * content, then pairs whose content is at least half the same ("diff.renameLimit" bounds the pairs tried).
 */
final class RenameDetector {
    /**
     * Lowest percentage a similar pair may have; score also uses it to reject pairs by size before
     * reading any content.
     */
    private static final int MIN_SCORE = 50;

    @NotNull private final Repository6 repository;
    private final int renameLimit;
    @NotNull private final PathDecoder decoder = new DefaultPathDecoder();

    private RenameDetector(@NotNull Repository6 repository, int renameLimit) {
        this.repository = repository;
        this.renameLimit = renameLimit;
    }

    @NotNull
    static RenameDetector create(@NotNull Repository6 repository) throws AiConfigException {
        String limit = repository.getConfig().getString("diff", null, "renamelimit");
        // When the config has no value the default is 1000; a value that doesn't parse fails
        // creation instead of falling back to the default.
        int renameLimit = 1000;
        if (limit != null) {
            try {
                renameLimit = Integer.parseInt(limit.trim());
            } catch (NumberFormatException e) {
                throw new AiConfigException("Invalid diff.renameLimit \"" + limit + "\"");
            }
        }
        return new RenameDetector(repository, renameLimit);
    }

    /** The detector of the repository (TreeWalker's name for {@link #create}). */
    @NotNull
    static RenameDetector forRepository(@NotNull Repository6 repository) throws AiConfigException {
        return create(repository);
    }

    /** The renames among TreeWalker's changes; the walk's consumer is asked whether it was cancelled. */
    @NotNull
    RenameResult detect(@NotNull List<TreeEntryChange> changes, @NotNull ChangeConsumer consumer) throws RepositoryException {
        final List<WalkEntry> entries = new ArrayList<>();
        for (TreeEntryChange change : changes) {
            entries.add(change.toWalkEntry());
        }
        // The visitor ignores ref updates and only forwards the cancellation check to the walk's
        // consumer.
        return detect(entries, null, new ChangeVisitor() {
            @Override
            public void visit(@NotNull RefUpdate update) {
            }

            @Override
            public void checkCancelled() throws RepositoryException {
                consumer.checkCancelled();
            }
        });
    }

    @NotNull
    RenameResult detect(@NotNull List<WalkEntry> entries, @Nullable TreeRange range, @NotNull ChangeVisitor consumer) throws RepositoryException {
        List<WalkEntry> removed = new ArrayList<>();
        List<WalkEntry> added = new ArrayList<>();
        for (WalkEntry entry : entries) {
            // Matching needs both object ids, so removed entries without a parent id and added
            // entries without their own id never take part.
            if (entry.status == FileStatus.REMOVED && entry.parentId != null) {
                removed.add(entry);
            } else if (entry.status == FileStatus.ADDED && entry.thisId != null) {
                added.add(entry);
            }
        }
        RenameResult result = new RenameResult();
        // same content
        Map<CommitId, List<WalkEntry>> removedById = new HashMap<>();
        // Grouping by id lets several removed files share one content; each of them can be matched
        // only once.
        for (WalkEntry entry : removed) {
            removedById.computeIfAbsent(entry.parentId, id -> new ArrayList<>()).add(entry);
        }
        // Iterates over a copy because matched targets are removed from added inside the loop.
        for (WalkEntry target : new ArrayList<>(added)) {
            List<WalkEntry> sources = removedById.get(target.thisId);
            if (sources != null && !sources.isEmpty()) {
                // With two removed and two added files of equal content, each target takes the
                // first source still in the list, so pairing follows list order.
                WalkEntry source = sources.remove(0);
                addRename(result, source, target, 100);
                removed.remove(source);
                added.remove(target);
            }
        }
        // The product is taken in long so it cannot overflow. With the default limit of 1000, 1200
        // removed and 900 added give 1,080,000 pairs, which is over 1,000,000, so only exact
        // renames are returned.
        if (removed.isEmpty() || added.isEmpty() || (long) removed.size() * added.size() > (long) renameLimit * renameLimit) {
            return result;
        }
        // similar content
        List<int[]> pairs = new ArrayList<>();
        // The cache lives only for this call.
        Map<CommitId, LineHashIndex> chunks = new HashMap<>();
        for (int s = 0; s < removed.size(); s++) {
            for (int t = 0; t < added.size(); t++) {
                // Cancellation is checked before each pair because scoring may read both objects.
                consumer.checkCancelled();
                int score = score(chunks, removed.get(s).parentId, added.get(t).thisId);
                if (score >= MIN_SCORE) {
                    // s and t index the removed and added lists after the exact matches were taken
                    // out.
                    pairs.add(new int[] {score, s, t});
                }
            }
        }
        // Higher score first, then lower source index, then lower target index, so ties always
        // resolve the same way.
        pairs.sort((a, b) -> a[0] != b[0] ? Integer.compare(b[0], a[0]) : a[1] != b[1] ? Integer.compare(a[1], b[1]) : Integer.compare(a[2], b[2]));
        boolean[] sourceUsed = new boolean[removed.size()];
        boolean[] targetUsed = new boolean[added.size()];
        // Greedy matching: a pair is skipped once its source or target was taken by a pair with a
        // higher score, so each file appears in at most one rename.
        for (int[] pair : pairs) {
            if (!sourceUsed[pair[1]] && !targetUsed[pair[2]]) {
                sourceUsed[pair[1]] = true;
                targetUsed[pair[2]] = true;
                addRename(result, removed.get(pair[1]), added.get(pair[2]), pair[0]);
            }
        }
        return result;
    }

    private void addRename(@NotNull RenameResult result, @NotNull WalkEntry source, @NotNull WalkEntry target, int score) {
        RelativePath oldPath = decoder.decode(source.rawPath, source.rawPath.length);
        RelativePath newPath = decoder.decode(target.rawPath, target.rawPath.length);
        // The object id stored is the source's, and the entry is never marked as a copy.
        result.add(oldPath, newPath, new RenameEntry(oldPath, newPath, source.parentId, score, false));
    }

    /** The share of the larger file's bytes that both files have in common, in percent. */
    private int score(@NotNull Map<CommitId, LineHashIndex> cache, @NotNull CommitId sourceId, @NotNull CommitId targetId) throws RepositoryException {
        long sourceSize = repository.getObjectSize(sourceId);
        long targetSize = repository.getObjectSize(targetId);
        long max = Math.max(sourceSize, targetSize);
        // Two empty objects count as identical.
        if (max == 0) {
            return 100;
        }
        // Sizes 40 and 100 give 4000 < 5000 and score 0 without reading either object.
        if (Math.min(sourceSize, targetSize) * 100 < max * MIN_SCORE) {
            return 0;
        }
        // The second argument 100 is passed as the scale of the result.
        return chunks(cache, sourceId).similarity(chunks(cache, targetId), 100);
    }

    /** The line hashes of the content; a chunk is a line, at most 64 bytes. */
    @NotNull
    private LineHashIndex chunks(@NotNull Map<CommitId, LineHashIndex> cache, @NotNull CommitId id) throws RepositoryException {
        LineHashIndex chunks = cache.get(id);
        if (chunks == null) {
            // The whole object is read into memory.
            byte[] data = (byte[]) Repository6.readObjectNonNull(repository, id, stream -> {
                try {
                    return stream.readAllBytes();
                } catch (IOException e) {
                    throw new RepositoryException(e);
                }
            });
            chunks = new LineHashIndex(Integer.MAX_VALUE, Integer.MAX_VALUE);
            try {
                // An index overflow is rethrown as a RepositoryException.
                chunks.hashLines(data, 0, data.length);
            } catch (IndexOverflowException e) {
                throw new RepositoryException(e);
            }
            // The table is sorted once before caching, so later comparisons reuse the sorted
            // index.
            chunks.sortTable();
            cache.put(id, chunks);
        }
        return chunks;
    }
}
