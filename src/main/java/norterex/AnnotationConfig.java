package norterex;

import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A commit annotation of the AI configuration, the git config section "norterex-ai-commit-annotation.&lt;id&gt;": its
 * name, LLM, model and prompt, its mode and scope, the notes ref its notes go to with their title, the commit messages
 * it annotates (matchCommitMessageRegex), the notes that need no follow-up (resolveNoteRegex), the diff limit and the
 * time an LLM call may take.
 */
public final class AnnotationConfig {
    static final String SECTION = "norterex-ai-commit-annotation";
    static final int DEFAULT_TIMEOUT_SECONDS = 120;

    private final @NotNull String id;
    private final @NotNull String name;
    private final @NotNull PromptConfig prompt;
    private final @NotNull AnnotationMode mode;
    private final @NotNull AnnotationScope scope;
    private final @Nullable RelativePath notesRef;
    private final @Nullable String noteTitle;
    private final @Nullable Pattern messagePattern;
    private final @Nullable Pattern resolvePattern;
    private final int timeoutMillis;

    private AnnotationConfig(@NotNull String id, @NotNull String name, @NotNull PromptConfig prompt, @NotNull AnnotationMode mode,
                             @NotNull AnnotationScope scope, @Nullable RelativePath notesRef, @Nullable String noteTitle,
                             @Nullable Pattern messagePattern, @Nullable Pattern resolvePattern, int timeoutMillis) {
        this.id = id;
        this.name = name;
        this.prompt = prompt;
        this.mode = mode;
        this.scope = scope;
        this.notesRef = notesRef;
        this.noteTitle = noteTitle;
        this.messagePattern = messagePattern;
        this.resolvePattern = resolvePattern;
        this.timeoutMillis = timeoutMillis;
    }

    /** The entry of a config section, or null if it names no LLM of the configuration or has no prompt. */
    @Nullable
    static AnnotationConfig read(@NotNull Repository config, @NotNull String id, @NotNull List<AiProvider> providers) throws AiConfigException {
        PromptConfig prompt = PromptConfig.read(config, SECTION, id, providers);
        if (prompt == null) {
            return null;
        }
        String name = config.getString(SECTION, id, "name");
        String mode = config.getString(SECTION, id, "mode");
        String notesRef = config.getString(SECTION, id, "notesRef");
        String timeout = config.getString(SECTION, id, "timeout");
        int seconds;
        try {
            seconds = timeout != null ? Integer.parseInt(timeout.strip()) : DEFAULT_TIMEOUT_SECONDS;
        } catch (NumberFormatException e) {
            throw new AiConfigException(SECTION + "." + id + ".timeout: not a number of seconds: '" + timeout + "'");
        }
        return new AnnotationConfig(id, name != null ? name : id, prompt,
                                    "interactive".equalsIgnoreCase(mode) ? AnnotationMode.INTERACTIVE : AnnotationMode.BACKGROUND,
                                    "pair".equalsIgnoreCase(config.getString(SECTION, id, "scope")) ? AnnotationScope.PAIR : AnnotationScope.COMMIT,
                                    notesRef != null && !notesRef.isBlank() ? RelativePath.of(notesRef.strip().replaceFirst("^refs/notes/", "")) : null,
                                    config.getString(SECTION, id, "noteTitle"),
                                    pattern(config, id, "matchCommitMessageRegex"), pattern(config, id, "resolveNoteRegex"),
                                    seconds * 1000);
    }

    @Nullable
    private static Pattern pattern(@NotNull Repository config, @NotNull String id, @NotNull String key) throws AiConfigException {
        String regex = config.getString(SECTION, id, key);
        try {
            return regex != null ? Pattern.compile(regex, Pattern.DOTALL) : null;
        } catch (PatternSyntaxException e) {
            throw new AiConfigException(SECTION + "." + id + "." + key + ": " + e.getDescription());
        }
    }

    public @NotNull String getId() {
        return id;
    }

    public @NotNull String getName() {
        return name;
    }

    public @NotNull AnnotationMode getMode() {
        return mode;
    }

    public @NotNull AnnotationScope getScope() {
        return scope;
    }

    public boolean isBackground() {
        return mode == AnnotationMode.BACKGROUND;
    }

    /** The notes ref (below refs/notes/) the notes are written to. */
    public @Nullable RelativePath getNotesRef() {
        return notesRef;
    }

    /** The title a note starts with ("noteTitle"); a note needs one. */
    public @Nullable String getPromptTemplate() {
        return noteTitle;
    }

    public @Nullable Pattern getMessagePattern() {
        return messagePattern;
    }

    public @Nullable Pattern getResolvePattern() {
        return resolvePattern;
    }

    public int getDiffLimit() {
        return prompt.diffLimit;
    }

    /** The token limit sent with the diff (maxTokens), or null. */
    public @Nullable Integer getDiffOptions() {
        return prompt.tokenLimit;
    }

    /** The time an LLM call may take, in milliseconds. */
    public int getTimeout() {
        return timeoutMillis;
    }

    /** The LLM, model and prompt the diff goes to. */
    @NotNull
    PromptConfig getPrompt() {
        return prompt;
    }
}
