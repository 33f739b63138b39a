package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Runs an external tool's command on a repository: for a file and a commit when given, waiting for it and showing its output if asked. */
interface CommandRunner {
    void run(@NotNull Command command, @Nullable RelativePath file, @Nullable CommitId commit, boolean wait, boolean showOutput);
}
