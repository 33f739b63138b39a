/*
 * Generates a commit message by streaming a model answer built from a commit's diff. generate
 * records an activity entry, then hands ComposeExecutor a callback. The callback opens a client
 * environment, reads the diff and the head branch, rejects diffs over the configured size and
 * builds the prompt from the settings. It then streams tokens into the stream factory's sink,
 * which feeds a StreamChunkConsumer and a StreamTextConsumer. Cancellation, whether by the scope
 * token or a graph error, ends quietly, while other IO failures are logged and passed to the
 * failure consumer.
 */
package norterex;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Generates commit messages from a Git diff with an AI model. The response is streamed to the chunk and
 * text consumers through the model descriptor's stream factory.
 */
class CommitMessageComposer {

    /**
     * Used only for failures that are not stream cancellations.
     */
    private static final Logger log = LoggerFactory.getLogger("norterex.ai.commitMessageCompose");

    @NotNull
    private final ModelProvider provider;
    @NotNull
    private final ModelSettings settings;
    @NotNull
    private final ClientEnvironmentFactory environmentFactory;
    @NotNull
    private final ComposeExecutor composerExecutor;
    @NotNull
    private final ActionList2 activityLog;
    /**
     * Prefix for activity keys: with prefix "ai." and a descriptor named "m1", the recorded key is
     * "ai.invoke.m1".
     */
    @NotNull
    private final String operationPrefix;

    public CommitMessageComposer(@NotNull ModelProvider modelProvider, @NotNull ModelSettings modelSettings, @NotNull ClientEnvironmentFactory repositories, @NotNull ComposeExecutor executor, @NotNull ActionList2 activityRecorder, @NotNull String operationPrefix) {
        //noinspection ConstantConditions
        if (modelProvider == null) failNullCheck(0);
        //noinspection ConstantConditions
        if (modelSettings == null) failNullCheck(1);
        //noinspection ConstantConditions
        if (repositories == null) failNullCheck(2);
        //noinspection ConstantConditions
        if (executor == null) failNullCheck(3);
        //noinspection ConstantConditions
        if (activityRecorder == null) failNullCheck(4);
        //noinspection ConstantConditions
        if (operationPrefix == null) failNullCheck(5);
        this.provider = modelProvider;
        this.settings = modelSettings;
        this.environmentFactory = repositories;
        this.composerExecutor = executor;
        this.activityLog = activityRecorder;
        this.operationPrefix = operationPrefix;
    }


    @NotNull
    public String getModelName() {
        String modelName = settings.getModelName();
        //noinspection ConstantConditions
        if (modelName == null) failNullCheck(6);
        return modelName;
    }

    @NotNull
    public ModelSettings getSettings() {
        ModelSettings modelSettings = this.settings;
        if (modelSettings == null) failNullCheck(7);
        return modelSettings;
    }


    /**
     * The second argument does not pick a model: after line-ending normalisation it becomes the
     * third input of buildPrompt. The third argument is the operation name handed to
     * ComposeExecutor.
     */
    public void generate(@NotNull DiffProvider provider, @NotNull String modelName, @NotNull String executor, @Nullable ErrorReporter inputIterator) {
        //noinspection ConstantConditions
        if (provider == null) failNullCheck(8);
        //noinspection ConstantConditions
        if (modelName == null) failNullCheck(9);
        //noinspection ConstantConditions
        if (executor == null) failNullCheck(10);
        activityLog.record(operationPrefix + "invoke." + settings.getDescriptor().getName().value());
        // The callback runs whenever and on whatever thread ComposeExecutor chooses. It receives
        // chunk, text and failure consumers, the amend flag and a cancel token.
        composerExecutor.execute(this, executor, (textConsumerWrapper, threadPool, errorhandler, amend, scope) -> {
            try {
                int errorReporter;
                // The diff size limit and the optional context-line count are read from the
                // settings when the callback runs.
                errorReporter = settings.getMaxDiffSize();
                Integer errorContainer = settings.getContextLines();
                byte[] diffContext;
                BranchRef2 waiter;
                // The client environment is closed once the diff and head branch are read, before
                // the model is called.
                try (Repository7 heartbeatTask = environmentFactory.createClientEnvironment(provider.getRepository())) {
                    diffContext = provider.getDiffBytes(heartbeatTask, errorReporter, errorContainer);
                    waiter = heartbeatTask.getHeadBranch();
                } catch (EnvironmentException noRepository) {
                    // Environment and repository errors are wrapped as IOException and reach the
                    // failure consumer. A diff-format error keeps only its message, and a
                    // GraphException becomes a quiet cancellation.
                    throw new IOException(noRepository);
                } catch (DiffFormatException injector) {
                    throw new IOException(injector.getMessage());
                } catch (GraphException merges) {
                    throw new CancellationException2();
                } catch (RepositoryException cause) {
                    throw new IOException(cause);
                }
                // A null diff and a diff longer than maxDiffSize both lead to the size error; with
                // a limit of 1000, a 1000-byte diff passes and a 1001-byte one is rejected.
                if (diffContext != null && diffContext.length <= errorReporter) {
                    AnswerSink activityLogger = settings.getDescriptor().getStreamFactory().wrap(new TextConsumers(new StreamChunkConsumer(this, textConsumerWrapper), new StreamTextConsumer(this, threadPool)));
                    ObjectReader objectReader = provider.getRepository();
                    // CRLF and lone CR become LF and trailing newlines are stripped, so
                    // "Fix\r\n\r\n" becomes "Fix".
                    String activityLog = Strings.stripTrailing(modelName.replace("\r\n", "\n").replace('\r', '\n'), '\n');
                    String modelSettings = new String(diffContext, StandardCharsets.UTF_8);
                    String promptBuilder = waiter != null ? waiter.getName() : null;
                    String emptyLinesInContext = settings.buildPrompt(amend, modelSettings, activityLog, promptBuilder);
                    this.provider.stream(objectReader, emptyLinesInContext, token -> {
                        // Checked on every token. The exception is an IOException, so it can leave
                        // the token callback, and the catch below returns quietly for it.
                        if (scope.isCancelled()) throw new StreamCancelledException();
                        activityLogger.write((String) token);
                    });
                    // Closes the sink after every token has been written.
                    activityLogger.close();
                } else {
                    throw new IOException("The Git diff is too large. You can adjust this limit by 'norterex-ai-commit-message.<name>.maxDiffSize' in your Git config.");
                }
            } catch (IOException e) {
                // Unwrapping also catches a StreamCancelledException that the stream call wrapped
                // in another exception.
                if (ExceptionHelper.unwrap(e) instanceof StreamCancelledException) return;
                log.error(e.getMessage(), e);
                errorhandler.accept(e);
            } catch (CancellationException2 returnResult) {
                return;
            }
        }, inputIterator);
    }

    /**
     * Codes 6 and 7 give IllegalStateException for a null getter result; others give
     * IllegalArgumentException, so code 9, for example, names parameter 1.
     */
    private static void failNullCheck(int n) {
        String exceptionMessage = switch (n) {
            case 6, 7 -> "@NotNull method must not return null";
            default -> "Argument %s for @NotNull parameter must not be null";
        };
        final Object[] args = switch (n) {
            case 1, 9 -> new Object[]{"1"};
            case 2, 10 -> new Object[]{"2"};
            case 3 -> new Object[]{"3"};
            case 4 -> new Object[]{"4"};
            case 5 -> new Object[]{"5"};
            case 6, 7 -> new Object[0];
            default -> new Object[]{"0"};
        };
        exceptionMessage = String.format(
                exceptionMessage,
                args
        );
        throw switch (n) {
            case 6, 7 -> new IllegalStateException(exceptionMessage);
            default -> new IllegalArgumentException(exceptionMessage);
        };
    }
}
