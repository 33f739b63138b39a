package norterex;

import org.jetbrains.annotations.NotNull;

/** A question to an LLM about commits, with how it is asked; the Ask AI dialog keeps the last ones. */
public final class AskRequest {
    private final @NotNull String prompt;
    private final @NotNull AiProvider llm;
    private final boolean background;
    private final boolean llmSelected;
    private final int diffSizeLimit;
    private final int diffContextLines;
    private final int timeoutSeconds;
    private final boolean writeDebugLog;

    /** @param llmSelected whether to ask about the commits themselves rather than the diff between two of them */
    public AskRequest(@NotNull String prompt, @NotNull AiProvider llm, boolean background, boolean llmSelected, int diffSizeLimit,
                      int diffContextLines, int timeoutSeconds, boolean writeDebugLog) {
        this.prompt = prompt;
        this.llm = llm;
        this.background = background;
        this.llmSelected = llmSelected;
        this.diffSizeLimit = diffSizeLimit;
        this.diffContextLines = diffContextLines;
        this.timeoutSeconds = timeoutSeconds;
        this.writeDebugLog = writeDebugLog;
    }

    public @NotNull String getPrompt() {
        return prompt;
    }

    public @NotNull AiProvider getLlm() {
        return llm;
    }

    public boolean isBackground() {
        return background;
    }

    public boolean isLlmSelected() {
        return llmSelected;
    }

    public int getDiffSizeLimit() {
        return diffSizeLimit;
    }

    public int getDiffContextLines() {
        return diffContextLines;
    }

    public int getTimeoutSeconds() {
        return timeoutSeconds;
    }

    public boolean isWriteDebugLog() {
        return writeDebugLog;
    }
}
