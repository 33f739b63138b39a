package norterex;

import org.jetbrains.annotations.NotNull;

/** The LLM a question goes to, and whether it runs in the background. */
public interface LlmSelection {
    @NotNull AiProvider getTarget();

    boolean isFlag();
}
