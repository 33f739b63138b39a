package norterex;

import com.miratra.norterex.AppContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Opens a DeepGit window on a file, at a line and commit if given; null when it can't be shown. */
public interface DeepGitOpener {
    @Nullable
    DeepGitPage open(@NotNull TreeKey key, @Nullable Integer line, @Nullable CommitId commit, @NotNull AppContext context,
                     @NotNull ErrorReporter reporter);
}
