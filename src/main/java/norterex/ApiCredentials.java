package norterex;

import org.jetbrains.annotations.NotNull;

/** The user's API key for an LLM of the AI configuration. */
public final class ApiCredentials {
    @NotNull
    private final AiProvider provider;
    @NotNull
    private final String token;

    public ApiCredentials(@NotNull AiProvider provider, @NotNull String token) {
        this.provider = provider;
        this.token = token;
    }

    @NotNull
    public AiProvider getProvider() {
        return provider;
    }

    @NotNull
    public String getToken() {
        return token;
    }
}
