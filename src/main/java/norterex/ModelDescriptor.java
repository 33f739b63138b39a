package norterex;

import org.jetbrains.annotations.NotNull;

/** The API an LLM speaks: its name, and how its streamed answers are read. */
public final class ModelDescriptor {
    @NotNull
    private final ProviderKind kind;

    ModelDescriptor(@NotNull ProviderKind kind) {
        this.kind = kind;
    }

    @NotNull
    public ModelName getName() {
        return new ModelName(kind.getId());
    }

    @NotNull
    public StreamFactory getStreamFactory() {
        return StreamFactory.OPENAI;
    }
}
