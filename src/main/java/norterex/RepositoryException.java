/*
 * A checked exception with a message, an optional cause and optional userDetails, which
 * getUserDetails returns separately from the message. The constructors given only a cause, or a
 * message and a cause, leave the details null. The cause-only constructor reuses the cause's
 * message as its own.
 */
package norterex;

import org.jetbrains.annotations.Nullable;

/**
 * A failure accessing a git repository, optionally with details to show to the user.
 */
public class RepositoryException extends Exception {
    @Nullable private final String userDetails;

    public RepositoryException(String message) {
        this(message, (String) null);
    }

    public RepositoryException(String message, @Nullable String userDetails) {
        super(message);
        this.userDetails = userDetails;
    }

    public RepositoryException(Throwable cause) {
        super(cause.getMessage(), cause);
        this.userDetails = null;
    }

    public RepositoryException(String message, Throwable cause) {
        super(message, cause);
        this.userDetails = null;
    }

    public RepositoryException(Throwable cause, String message, @Nullable String userDetails) {
        super(message, cause);
        this.userDetails = userDetails;
    }

    @Nullable
    public String getUserDetails() {
        return userDetails;
    }
}
