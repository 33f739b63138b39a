/*
 * Builds an AzureClient from the options passed to create and the callback that client runs after
 * its token is invalidated.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Makes the token-supplying client for a sign-in. */
final class AzureClientFactory {
    @NotNull
    private final ClientOptions options;

    AzureClientFactory(@NotNull ClientOptions options) {
        this.options = options;
    }

    @NotNull
    AzureClient create(@NotNull ClientOptions idInfo, @NotNull HttpSettings settings, @NotNull UrlConnector connector,
                       @Nullable ErrorReporter listener, @Nullable Runnable onAuthFailure) {
        return new AzureClient(idInfo, onAuthFailure);
    }
}
