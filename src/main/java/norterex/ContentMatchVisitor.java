/*
 * Checks one commit's file changes in turn and sets a shared flag once a changed line matches; the
 * caller reads the result from the first slot of the array it passed in. Added or removed files
 * are tested on all their lines, and modified text files on their diff. The cancel token is polled
 * through checkCancelled.
 */
package norterex;

import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;

/**
 * Tells whether the changes of a commit add or remove a line of text the matcher accepts.
 */
class ContentMatchVisitor implements ChangeVisitor {
    private final boolean[] matched;
    private final Predicate matcher;
    private final Repository6 repository;
    private final CancelToken cancelToken;

    ContentMatchVisitor(@NotNull boolean[] matched, @NotNull Predicate matcher, @NotNull Repository6 repository, @NotNull CancelToken cancelToken) {
        this.matched = matched;
        this.matcher = matcher;
        this.repository = repository;
        this.cancelToken = cancelToken;
    }

    @Override
    public void visit(@NotNull RefUpdate update) throws RepositoryException {
        // Once any change has matched, the rest are skipped, so a commit costs no more work after
        // the first hit.
        if (matched[0]) {
            return;
        }
        CommitId oldBlob = FileModeType.isFileType(update.getOldRange()) ? update.getOldAlt() : null;
        CommitId newBlob = FileModeType.isFileType(update.getNewRange()) ? update.getNewAlt() : null;
        if (oldBlob == null || newBlob == null) {
            // an added or removed file: all its lines changed
            CommitId blob = oldBlob != null ? oldBlob : newBlob;
            matched[0] = blob != null && GraphLogFilter.matchesFileLines(blob, matcher, repository);
        } else if (!Repository6.isBinaryBlob(oldBlob, repository) && !Repository6.isBinaryBlob(newBlob, repository)) {
            matched[0] = GraphLogFilter.matchesFileDiff(oldBlob, newBlob, matcher, repository);
        }
    }

    @Override
    public void checkCancelled() throws GraphException {
        if (cancelToken.isCancelled()) {
            throw new GraphException();
        }
    }
}
