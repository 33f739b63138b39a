package norterex;

/**
 * A git config file could not be read or parsed.
 */
public class AiConfigException extends RepositoryException {
    public AiConfigException(String message) {
        super(message);
    }

    public AiConfigException(Throwable cause) {
        super(cause);
    }
}
