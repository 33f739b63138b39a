/*
 * Schedules overlap computations so that only the newest one counts. Each addTaskRunner issues a
 * fresh token, and schedule drops EDT work whose token is no longer the latest. stop replaces the
 * token without submitting a task, which makes every run in flight stale; cancel reports that
 * staleness to the runner.
 */
package norterex;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

class TaskRunner implements TaskScheduler {

  final GraphLayout2 owner;
  final RefreshQueue dispatcher;
  final EdtExecutor edtContext;
  final TaskHost host;
  private final AtomicReference<UUID> latestToken;

  TaskRunner(GraphLayout2 owner, RefreshQueue dispatcher, EdtExecutor edtContext, TaskHost host) {
    this.owner = owner;
    this.dispatcher = dispatcher;
    this.edtContext = edtContext;
    this.host = host;
    latestToken = new AtomicReference<>();
  }

  @Override
  public void addTaskRunner(TaskRunner2 runner) {
    Cleanup.assertEdt();
    UUID token = UUID.randomUUID();
    latestToken.set(token);
    dispatcher.submit(new OverlapTask(this, runner, token));
  }

  @Override
  public void schedule(UUID token, Runnable task) {
    // The token is checked when the task runs on the EDT, so a submission that arrives in the
    // meantime still wins.
    Cleanup.asyncExec(() -> {
      if (!token.equals(latestToken.get())) {
        GraphLayout2.LOG.warn("stale run requested to run in EDT");
        return;
      }
      task.run();
    }, edtContext);
  }

  @Override
  public void start() {
    host.startHost();
  }

  @Override
  public void stop() {
    Cleanup.assertEdt();
    latestToken.set(UUID.randomUUID());
  }

  @Override
  public boolean cancel(UUID token) {
    return !token.equals(latestToken.get());
  }

  @Override
  public boolean isAvailable() {
    return owner.overlapOn;
  }
}
