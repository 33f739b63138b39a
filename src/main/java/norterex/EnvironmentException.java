package norterex;

/** The repository could not be opened for commands (it is gone or unreadable). */
public class EnvironmentException extends RepositoryException {
    public EnvironmentException(String message) {
        super(message);
    }
}
