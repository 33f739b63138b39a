package norterex;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;

class OverlapTask implements Task {

  final TaskRunner2 runner;
  final UUID token;

  OverlapTask(TaskRunner owner, TaskRunner2 runner, UUID token) {
    this.runner = runner;
    this.token = token;
  }

  @Override
  public String getDescription() {
    return "overlap calculation";
  }

  @Override
  public void execute(@NotNull CancelToken token) throws CancellationException2 {
    try {
      this.runner.run(this.token, token);
    } catch (CancellationException2 e) {
      throw e;
    } catch (Exception e) {
      if (BootFlags.isDebug()) {
        throw e;
      }
      ErrorReporter.report(e);
    }
  }
}
