package norterex;

/** An internal state that must not occur; {@code id} names the failed check. */
public class ConsistencyException extends RuntimeException {
    public ConsistencyException(String message) {
        super(message);
    }

    public ConsistencyException(String id, String details) {
        super(id + ": " + details);
    }

    public ConsistencyException(String id, Throwable cause) {
        super(id, cause);
    }
}
