package norterex;

/** The diff of a commit asked about is larger than the diff size limit. */
final class DiffTooLargeException extends RepositoryException {
    DiffTooLargeException() {
        super("The diff is too large.");
    }
}
