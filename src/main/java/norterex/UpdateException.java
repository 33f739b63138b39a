package norterex;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A failure while building or verifying the new installation: its message, the update log's line and the user's details. */
public final class UpdateException extends IOException {
    @NotNull
    private final String logMessage;
    @NotNull
    private final String userDetails;

    /** The last two flags say whether the failure can be retried and whether it ends the update; the installer ends it either way. */
    public UpdateException(@NotNull String message, @NotNull String logMessage, @NotNull String userDetails, @Nullable Throwable cause,
                           boolean retryable, boolean fatal) {
        super(message, cause);
        this.logMessage = logMessage;
        this.userDetails = userDetails;
    }

    @NotNull
    public String getLogMessage() {
        return logMessage;
    }

    @NotNull
    public String getUserDetails() {
        return userDetails;
    }
}
