package norterex;

/**
 * A failure reading or writing the git object or ref storage.
 */
public class StorageException extends RepositoryException {
    public StorageException(String message) {
        super(message);
    }

    public StorageException(Throwable cause) {
        super(cause);
    }
}
