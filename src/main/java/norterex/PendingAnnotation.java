package norterex;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An annotation of one commit waiting for its LLM answer: the commit's diff goes with the annotation's prompt to its LLM;
 * the answer (or the error) is kept in {@link #outcome} for the annotator, which writes the note.
 */
final class PendingAnnotation implements Runnable {
    @NotNull
    private final ObjectReader repository;
    @NotNull
    final ChangeBatch key;
    // the commit's tree change: another commit with the same one is annotated once
    @NotNull
    final String essentialsHash;
    @NotNull
    final String message;
    @NotNull
    private final String diff;
    @NotNull
    final String diffHash;
    @Nullable
    final CommitId parent;
    @NotNull
    final AnnotationConfig config;
    @NotNull
    private final ApiKeyProvider apiKeyProvider;
    @NotNull
    final String logPrefix;
    final Outcome outcome = new Outcome();

    PendingAnnotation(@NotNull ObjectReader repository, @NotNull ChangeBatch key, @NotNull String essentialsHash, @NotNull String message,
                      @NotNull String diff, @NotNull String diffHash, @Nullable CommitId parent, @NotNull AnnotationConfig config,
                      @NotNull ApiKeyProvider apiKeyProvider, @NotNull ExecutionContext context, @NotNull String logPrefix) {
        this.repository = repository;
        this.key = key;
        this.essentialsHash = essentialsHash;
        this.message = message;
        this.diff = diff;
        this.diffHash = diffHash;
        this.parent = parent;
        this.config = config;
        this.apiKeyProvider = apiKeyProvider;
        this.logPrefix = logPrefix;
    }

    @Override
    public void run() {
        try {
            outcome.message = ChatCompletion.complete(config.getPrompt(), "Commit message:\n" + message + "\n\n" + diff, config.getDiffOptions(),
                                                      config.getTimeout(), apiKeyProvider, repository);
        } catch (IOException | RuntimeException e) {
            CommitAnnotator.LOG.warn(logPrefix + "annotation failed", e);
            outcome.error = "Can't annotate commit " + CommitLabels.format((CommitId) key.second) + " with '" + config.getName() + "': " + e.getMessage();
        }
    }

    /** The LLM's answer or the error, set when the call ends. */
    static final class Outcome {
        @Nullable
        volatile String message;
        @Nullable
        volatile String error;
    }
}
