package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The result of a Jenkins build. */
enum JenkinsResult {
    success, failure, pending, other;

    /** A build's "result" as Jenkins' JSON API gives it; a build still running has none. */
    @NotNull
    static JenkinsResult of(@Nullable String result, boolean building) {
        if (building || result == null) {
            return pending;
        }
        return switch (result) {
            case "SUCCESS" -> success;
            case "FAILURE" -> failure;
            default -> other;
        };
    }
}
