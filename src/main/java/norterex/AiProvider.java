package norterex;

import org.jetbrains.annotations.NotNull;

/** An LLM of the AI configuration, as the Ask AI dialog offers it. */
public final class AiProvider {
    private final @NotNull String id;
    private final @NotNull String name;
    private final @NotNull ProviderKind kind;

    public AiProvider(@NotNull String id, @NotNull String name, @NotNull ProviderKind kind) {
        this.id = id;
        this.name = name;
        this.kind = kind;
    }

    public @NotNull String getId() {
        return id;
    }

    public @NotNull String getName() {
        return name;
    }

    public @NotNull ProviderKind getKind() {
        return kind;
    }
}
