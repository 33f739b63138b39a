package norterex;

/** A repository could not be read as git reads it (its config, its layout). */
public class GitException extends Exception {
    public GitException(String message, Throwable cause) {
        super(message, cause);
    }
}
