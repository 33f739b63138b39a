package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/** The AI configuration of a repository: the LLMs it offers. */
public final class AiConfigEntry {
    private final @NotNull List<AiProvider> providers;

    public AiConfigEntry(@NotNull List<AiProvider> providers) {
        this.providers = List.copyOf(providers);
    }

    public @NotNull List<AiProvider> getProviders() {
        return providers;
    }
}
