package norterex;

import org.jetbrains.annotations.NotNull;

/** The name an LLM API goes by in the program's usage counters, e.g. "openai". */
public record ModelName(@NotNull String value) {
}
