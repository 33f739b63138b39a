/*
 * Handles the log command: the first argument becomes a path, and the second chooses between
 * showing that path's log and opening the repository there, with results delivered through a fresh
 * ResultCollector.
 */
package norterex;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Executor;

import org.jetbrains.annotations.NotNull;

public class LogCommand extends CommandBase {

  private final MainFrameController logService;

  private final Executor executor;

  public LogCommand(final MainFrameController log, final Executor executor) {
    super(2);

    this.logService = log;
    this.executor = executor;
  }

  @NotNull
  @Override
  public String getName() {
    return "log";
  }

  @Override
  public final void execute(@NotNull final List args) {
    final Path repoFile = FilePaths.toPathOrNull((String) args.getFirst());
    // An argument that gives no path ends the command silently.
    if (repoFile == null) {
      return;
    }

    final String scrollkey = (String) args.get(1);

    final ResultCollector resultCollector = new ResultCollector(executor);
    if (scrollkey != null && !scrollkey.isEmpty()) {
      // the request's file: that file's log
      Cleanup.asyncExec(() -> logService
          .showPathLog(repoFile, scrollkey, resultCollector, resultCollector.getResults()));
      return;
    }

    // A null or empty second argument opens the repository at the path instead; the work runs
    // later through Cleanup.asyncExec.
    Cleanup.asyncExec(() -> logService
        .openRepoAt(repoFile, scrollkey, resultCollector, resultCollector.getResults()));
  }
}
