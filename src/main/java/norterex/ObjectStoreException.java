package norterex;

/**
 * A failure of the object database (loose objects and packs).
 */
public class ObjectStoreException extends StorageException {
    public ObjectStoreException(String message) {
        super(message);
    }

    public ObjectStoreException(Throwable cause) {
        super(cause);
    }
}
