package norterex;

/** A repository's log layout (its commit infos for a path) can't be read. */
public class LayoutException extends RepositoryException {
    public LayoutException(String message, String userDetails) {
        super(message, userDetails);
    }
}
