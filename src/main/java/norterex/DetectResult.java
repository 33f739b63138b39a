/*
 * Holds the outcome of Claude auto-detection. It is either a found path with its argument strings
 * and sandbox mode, or, with no path, a message and detail explaining why nothing applies. Whether
 * the path is null decides the rest: requiresConfirmation and getSandboxType both depend on it
 * alone.
 */
package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The outcome of Claude auto-detection: the settings to apply, or the message saying why there are none. */
final class DetectResult {
    private final @Nullable Path path;
    private final @Nullable String newArguments;
    private final @Nullable String resumeArguments;
    private final @Nullable String cleanupArguments;
    private final @NotNull SandboxMode sandboxMode;
    private final @Nullable String key;
    private final @Nullable String message;
    private final @Nullable String detail;

    /**
     * The fields are stored as given, with no checks between them.
     */
    DetectResult(@Nullable Path path, @Nullable String newArguments, @Nullable String resumeArguments,
                 @Nullable String cleanupArguments, @NotNull SandboxMode sandboxMode,
                 @Nullable String key, @Nullable String message, @Nullable String detail) {
        this.path = path;
        this.newArguments = newArguments;
        this.resumeArguments = resumeArguments;
        this.cleanupArguments = cleanupArguments;
        this.sandboxMode = sandboxMode;
        this.key = key;
        this.message = message;
        this.detail = detail;
    }

    /** Whether settings were found; applying them lets Claude run on its own, which the user confirms first. */
    boolean requiresConfirmation() {
        // True exactly when a path was found, so a result that carries only a message needs no
        // confirmation.
        return path != null;
    }

    @Nullable SandboxType getSandboxType() {
        // There is no sandbox type without a path. Otherwise it follows
        // ClaudeAgent.usesNativeClaude: NATIVE_WINDOWS when that returns true, NATIVE_UNIX when it
        // returns false.
        return path == null ? null : ClaudeAgent.usesNativeClaude() ? SandboxType.NATIVE_WINDOWS : SandboxType.NATIVE_UNIX;
    }

    @Nullable Path getPath() {
        return path;
    }

    @Nullable String getNewArguments() {
        return newArguments;
    }

    @Nullable String getResumeArguments() {
        return resumeArguments;
    }

    @Nullable String getCleanupArguments() {
        return cleanupArguments;
    }

    @NotNull SandboxMode getSandboxMode() {
        return sandboxMode;
    }

    @Nullable String getKey() {
        return key;
    }

    @Nullable String getMessage() {
        return message;
    }

    @Nullable String getDetail() {
        return detail;
    }
}
