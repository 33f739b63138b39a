package norterex;

import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

/** Where a streamed LLM answer goes: the model's reasoning as it thinks, and the text of its answer. */
public record TextConsumers(@NotNull Consumer reasoning, @NotNull Consumer text) {
}
