package norterex;

/** Git's diff output could not be read as a diff. */
public class DiffFormatException extends RepositoryException {
    public DiffFormatException(String message) {
        super(message);
    }
}
