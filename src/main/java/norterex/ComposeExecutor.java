/*
 * Runs one ComposeCallback for a composer under an operation name, with an optional error
 * reporter.
 */
package norterex;

import org.jetbrains.annotations.Nullable;

public interface ComposeExecutor {

    void execute(CommitMessageComposer composer, String operationName, ComposeCallback callback, @Nullable ErrorReporter errorReporter);
}
