/*
 * Runs each UpdateJob on the supplied executor and hands any resulting EdtTask to a
 * DisposableTarget built on the Cleanup display, which getResults exposes.
 */
package norterex;

import java.util.concurrent.Executor;

import org.jetbrains.annotations.NotNull;

final class ResultCollector implements Target {

  private final DisposableTarget results;

  private final Executor executor;

  public ResultCollector(final Executor executor) {
    this.results = new DisposableTargetImpl(Cleanup.getDisplay());
    this.executor = executor;
  }

  @Override
  public void accept(@NotNull final UpdateJob job) {
    executor.execute(() -> {
      EdtTask task = null;
      try {
        task = job.run(Action3.NONE, CancelToken.NONE);
      } catch (final CancellationException2 ignored) {
      }

      // A cancelled job leaves task null, so nothing is posted.
      if (task != null) {
        results.executeInEdt(task);
      }
    });
  }

  public DisposableTarget getResults() {
    return results;
  }
}
