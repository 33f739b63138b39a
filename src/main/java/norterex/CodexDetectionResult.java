package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.Nullable;

/** The outcome of Codex auto-detection: settings to apply, or the problem that prevented it. */
final class CodexDetectionResult {
    private final @Nullable CodexLaunchSpec spec;
    private final @Nullable CodexProblem problem;

    CodexDetectionResult(@Nullable CodexLaunchSpec spec, @Nullable CodexProblem problem) {
        this.spec = spec;
        this.problem = problem;
    }

    /** Whether settings were found; applying them lets Codex run on its own, which the user confirms first. */
    boolean requiresConfirmation() {
        return spec != null;
    }

    @Nullable Path getExecutablePath() {
        return spec != null ? spec.executable() : null;
    }

    @Nullable String getArguments() {
        return spec != null ? spec.arguments() : null;
    }

    @Nullable String getMessageKey() {
        return problem != null ? problem.key() : null;
    }

    @Nullable String getMessage() {
        return problem != null ? problem.message() : null;
    }

    @Nullable String getDetails() {
        return problem != null ? problem.details() : null;
    }
}
