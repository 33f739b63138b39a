/*
 * Queue entry that runs one overlap computation through its runner, passing the token it was
 * issued. Cancellation ends the run quietly; other exceptions are reported, or rethrown in debug
 * mode.
 */
package norterex;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;

class OverlapTask implements QueuedTask {

  final TaskRunner2 runner;
  final UUID token;

  OverlapTask(TaskRunner owner, TaskRunner2 runner, UUID token) {
    this.runner = runner;
    this.token = token;
  }

  @Override
  public String getName() {
    return "overlap calculation";
  }

  @Override
  public void run(@NotNull CancelToken token) {
    try {
      this.runner.run(this.token, token);
    } catch (CancellationException2 e) {
      // a newer run took its place
    } catch (Exception e) {
      if (BootFlags.isDebug()) {
        throw e;
      }
      ErrorReporter.report(e);
    }
  }
}
