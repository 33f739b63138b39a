package norterex;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The API keys the user stored in the AI settings, one per LLM id; a key an LLM refused is not given again. */
public final class ApiKeyProviders {
    private ApiKeyProviders() {
    }

    @NotNull
    public static ApiKeyProvider create(@NotNull AiSettings settings) {
        Set<String> refused = ConcurrentHashMap.newKeySet();
        return new ApiKeyProvider() {
            @Override
            @Nullable
            public ApiCredentials getCredentials(@NotNull ObjectReader repository, @NotNull AiProvider provider) {
                String key = settings.getApiKey(provider);
                return key == null || key.isBlank() || refused.contains(key) ? null : new ApiCredentials(provider, key);
            }

            @Override
            public void invalidate(@NotNull ApiCredentials credentials, @NotNull String message) {
                refused.add(credentials.getToken());
            }
        };
    }
}
