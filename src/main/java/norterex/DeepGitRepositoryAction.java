/*
 * Background action that opens a DeepGit page for a path. execute looks up the repository root for
 * the path, builds a tree key from the root's path and relative path, and asks the DeepGitOpener
 * to open it with the given depth, commit id and settings. The result is a follow-up task: an
 * error dialog when no root was found, a call that opens the page when one was created, or null
 * otherwise.
 */
package norterex;

import java.nio.file.Path;

import com.miratra.norterex.AppContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class DeepGitRepositoryAction extends BackgroundAction
{
    private final Path path;
    private final Integer depth;
    private final CommitId handler;
    private final AppContext settings;
    private final DeepGitOpener opener;
    
    public DeepGitRepositoryAction(@NotNull final DeepGitOpener opener, @NotNull final Path path, @Nullable final Integer depth, @Nullable final CommitId handler, @NotNull final AppContext settings, @NotNull final DisposableTarget disposableTarget) {
        super(disposableTarget);
        this.path = path;
        this.depth = depth;
        this.handler = handler;
        this.settings = settings;
        this.opener = opener;
    }
    
    @Override
    @Nullable
    protected EdtTask execute(@NotNull final Action3 jobContext, @NotNull final CancelToken cancelToken, @NotNull final ErrorReporter errorReporter) throws RepositoryException {
        final PathLocation root = OpenPathAction.locate(this.path, false, this.settings, errorReporter, null);
        if (root == null) {
            return (EdtTask)(ctx -> ErrorDialogs.showMessage("sgDeepGitCantFindRepositoryRoot", "DeepGit", "Could not find the repository root.", "The repository root could neither be found in\n\n" + NameUtils.pathToLabel(this.path) + "\n\n" + "nor in its parent directories. Maybe the directory has been removed outside " + ProductInfo.getAppVersion() + "?", false, ctx, new DialogOption[0]));
        }
        final TreeKey treeKey = TreeKeys.create(root.getPath(), root.getRelativePath());
        final DeepGitPage frame = Cleanup.call(() -> this.opener.open(treeKey, this.depth, this.handler, this.settings, errorReporter), null);
        // No page was created, so there is nothing left to do and no follow-up task is returned.
        if (frame == null) {
            return null;
        }
        // Opening the page is left to the returned task instead of happening in this background
        // step.
        return (EdtTask)(ctx2 -> frame.open(true));
    }
}
