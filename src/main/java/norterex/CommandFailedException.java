package norterex;

import org.jetbrains.annotations.NotNull;

/** A git command the program ran did not succeed; the message says why. */
public final class CommandFailedException extends Exception {
    public CommandFailedException(@NotNull String message) {
        super(message);
    }
}
