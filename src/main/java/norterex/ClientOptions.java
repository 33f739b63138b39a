package norterex;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** How the program signs in to Azure DevOps: a personal access token (basic authentication) or an OAuth access token (bearer). */
public final class ClientOptions {
    @NotNull
    private final String token;
    private final boolean personalAccessToken;

    public ClientOptions(@NotNull String token, boolean personalAccessToken) {
        this.token = token;
        this.personalAccessToken = personalAccessToken;
    }

    /** The Authorization header the token gives; null for an empty token. */
    @Nullable
    String getAuthorization() {
        if (token.isEmpty()) {
            return null;
        }
        return personalAccessToken
                ? "Basic " + Base64.getEncoder().encodeToString((":" + token).getBytes(StandardCharsets.UTF_8))
                : "Bearer " + token;
    }
}
