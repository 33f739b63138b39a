package norterex;

import org.jetbrains.annotations.NotNull;

/** A question about a repository's commits, answered with a revision walker. */
interface RevisionQuery<T> {
    T apply(@NotNull RevisionWalker walker) throws RepositoryException;
}
