package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Gives the user's API key for an LLM, and drops one the LLM refused. */
public interface ApiKeyProvider {
    /** The key for the LLM, or null if the user has set none. */
    @Nullable
    ApiCredentials getCredentials(@NotNull ObjectReader repository, @NotNull AiProvider provider);

    /** The LLM refused the key with the given message: it is not given again. */
    void invalidate(@NotNull ApiCredentials credentials, @NotNull String message);

    /** The LLM accepted the key. The keys given here are the ones the user stored in the AI settings, so nothing more is kept. */
    default void markUsed(@NotNull ApiCredentials credentials) {
    }
}
