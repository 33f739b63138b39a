package norterex;

import org.jetbrains.annotations.NotNull;

/** Where the master password is asked for: over the dialog owner's window. */
public final class PasswordPrompt {
    @NotNull
    private final ErrorReporter owner;

    private PasswordPrompt(@NotNull ErrorReporter owner) {
        this.owner = owner;
    }

    @NotNull
    public static PasswordPrompt of(@NotNull ErrorReporter owner) {
        return new PasswordPrompt(owner);
    }
}
