package norterex;

/**
 * A commit could not be read.
 */
public class CommitLoadException extends RepositoryException {
    public CommitLoadException(String message, Throwable cause) {
        super(message, cause);
    }
}
