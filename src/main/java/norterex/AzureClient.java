package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Supplies the session of an Azure DevOps client; a token the server refused is invalidated, which tells the owner. */
public final class AzureClient {
    @NotNull
    private final ClientOptions options;
    @Nullable
    private final Runnable onAuthFailure;
    @Nullable
    private AzureSession session;

    AzureClient(@NotNull ClientOptions options, @Nullable Runnable onAuthFailure) {
        this.options = options;
        this.onAuthFailure = onAuthFailure;
    }

    /** The current session; without a token, one that sends no credentials. */
    @NotNull
    public synchronized AzureSession getSession() {
        if (session == null) {
            final String authorization = options.getAuthorization();
            session = new AzureSession(authorization != null ? authorization : "");
        }
        return session;
    }

    /** Drops the session whose token the server refused; the owner is told so it can ask for a new one. */
    public void invalidateToken() {
        synchronized (this) {
            session = null;
        }
        if (onAuthFailure != null) {
            onAuthFailure.run();
        }
    }
}
