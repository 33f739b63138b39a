package norterex;

import org.jetbrains.annotations.NotNull;

/** The API an LLM of the AI configuration speaks. */
public enum ProviderKind {
    OPENAI("openai");

    private final @NotNull String id;

    ProviderKind(@NotNull String id) {
        this.id = id;
    }

    public @NotNull String getId() {
        return id;
    }
}
