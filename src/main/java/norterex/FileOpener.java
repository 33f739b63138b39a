/*
 * Builds background jobs that open a repository file in a blame page, either from a tree key or
 * from a file system path that is first located in a repository. Both open overloads end in show,
 * which loads the page and returns a task that displays it at the requested line, or null when
 * there is nothing to show.
 */
package norterex;

import java.nio.file.Path;

import com.miratra.norterex.AppContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Opens a file of a repository in a blame window, at a line and commit if given. */
public final class FileOpener {
    private FileOpener() {
    }

    /**
     * The key already names the repository and the file, so the job goes straight to loading.
     */
    @NotNull
    public static UpdateJob open(@NotNull BlameOpener opener, @NotNull TreeKey key, @Nullable Integer line, @Nullable CommitId commit,
                                 @NotNull AppContext context, @NotNull DisposableTarget target) {
        return new BackgroundAction(target) {
            @Nullable
            @Override
            protected EdtTask execute(@NotNull Action3 progress, @NotNull CancelToken cancel,
                                      @NotNull ErrorReporter reporter) throws RepositoryException {
                return show(opener, key, line, commit, context, cancel, reporter);
            }
        };
    }

    @NotNull
    public static UpdateJob open(@NotNull BlameOpener opener, @NotNull Path path, @Nullable Integer line, @Nullable CommitId commit,
                                 @NotNull AppContext context, @NotNull DisposableTarget target) {
        return new BackgroundAction(target) {
            @Nullable
            @Override
            protected EdtTask execute(@NotNull Action3 progress, @NotNull CancelToken cancel,
                                      @NotNull ErrorReporter reporter) throws RepositoryException {
                // When the path lies in no repository, the job returns a task that shows an error
                // dialog instead of a blame page.
                final PathLocation location = OpenPathAction.locate(path, false, context, reporter, null);
                if (location == null) {
                    return owner -> ErrorDialogs.showError("sgMainFramePathNotLocatedInRepository", "Open",
                            path + " is not located in a repository.", "The file might not be versioned.", false, owner);
                }
                // Turns the located path into the same kind of key the first overload takes.
                final TreeKey key = new TreeNode2(new WorkPath(location.getPath()), location.getRelativePath());
                return show(opener, key, line, commit, context, cancel, reporter);
            }
        };
    }

    @Nullable
    private static EdtTask show(@NotNull BlameOpener opener, @NotNull TreeKey key, @Nullable Integer line, @Nullable CommitId commit,
                                @NotNull AppContext context, @NotNull CancelToken cancel, @NotNull ErrorReporter reporter) {
        final BlamePage page;
        try {
            // Loading runs inside the job without progress reporting; a cancellation ends it
            // quietly, with no task returned.
            page = opener.open(key, commit, context, cancel, ProgressSink.NONE, reporter);
        } catch (CancellationException2 e) {
            return null;
        }
        if (page == null) {
            return null;
        }
        // The line is set only after the page is shown; a null line leaves the page where it
        // opens.
        return owner -> {
            page.show();
            if (line != null) {
                page.setLine(line);
            }
        };
    }
}
