package norterex;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Finds the git-flow tool that {@code git flow} runs: beside the git executable or on the PATH. */
final class GitFlowChecks {
    private static final String TOOL = "git-flow";

    private GitFlowChecks() {
    }

    /** The git-flow program, looked for in the git executable's folder and then on the PATH; null if it is nowhere. */
    @Nullable
    static Path detect(@Nullable Path gitDir) {
        if (gitDir != null && isProgram(gitDir.resolve(TOOL))) {
            return gitDir.resolve(TOOL);
        }
        String path = System.getenv("PATH");
        if (path != null) {
            for (String dir : path.split(File.pathSeparator)) {
                if (!dir.isEmpty() && isProgram(Path.of(dir, TOOL))) {
                    return Path.of(dir, TOOL);
                }
            }
        }
        return null;
    }

    private static boolean isProgram(@NotNull Path file) {
        return Files.isRegularFile(file) && Files.isExecutable(file);
    }
}
