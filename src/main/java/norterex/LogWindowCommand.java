/*
 * Command named log-window that ignores its arguments and asks the MainFrameController to show the
 * log tab later via Cleanup.asyncExec.
 */
package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class LogWindowCommand extends CommandBase {

  private final MainFrameController logService;

  public LogWindowCommand(final MainFrameController log) {
    super(0);

    this.logService = log;
  }

  @NotNull
  @Override
  public String getName() {
    return "log-window";
  }

  @Override
  public final void execute(@NotNull final List args) {
    Cleanup.asyncExec(() -> logService.showLogTab());
  }
}
