package norterex;

/** Thrown where the program reaches a state its code rules out. */
public class BootstrapException extends RuntimeException {
    public BootstrapException() {
    }

    public BootstrapException(String message) {
        super(message);
    }

    public BootstrapException(Throwable cause) {
        super(cause);
    }

    public BootstrapException(String message, Throwable cause) {
        super(message, cause);
    }
}
