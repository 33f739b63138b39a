package norterex;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The master password that protects the passwords the program saves. The program has no password store and saves no
 * password, so there is nothing to unlock and nothing stored in plain text.
 */
public final class MasterPassword {
    /** Hands the entered password to {@code callback}, or null when none is entered: without a store none is asked for. */
    public void requestPassword(@NotNull PasswordPrompt prompt, @NotNull Consumer<@Nullable String> callback) {
        callback.accept(null);
    }

    /** Whether saved passwords lie in plain text; a store that cannot be read throws. */
    public boolean isStoredInPlainText() throws IOException, GeneralSecurityException {
        return false;
    }
}
