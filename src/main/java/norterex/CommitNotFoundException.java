package norterex;

/**
 * A commit that should be in the repository is missing.
 */
public class CommitNotFoundException extends RuntimeException {
    public CommitNotFoundException(String message) {
        super(message);
    }
}
