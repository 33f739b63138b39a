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

    // the OpenAI API, for an LLM whose configuration gives no url
    private static final String DEFAULT_URL = "https://api.openai.com/v1/";
    private @NotNull String url = DEFAULT_URL;

    public AiProvider(@NotNull String id, @NotNull String name, @NotNull ProviderKind kind, @org.jetbrains.annotations.Nullable String url) {
        this(id, name, kind);
        this.url = url == null || url.isBlank() ? DEFAULT_URL : url.endsWith("/") ? url : url + "/";
    }

    /** The URI of an endpoint of the LLM's API, e.g. "chat/completions". */
    public @NotNull java.net.URI endpoint(@NotNull String path) {
        return java.net.URI.create(url).resolve(path);
    }
}
