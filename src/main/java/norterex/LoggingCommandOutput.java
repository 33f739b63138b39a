/*
 * Decorates a CommandOutput so that each stdout and stderr line is logged at debug level before it
 * is forwarded.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public final class LoggingCommandOutput extends DelegatingCommandOutput {
  private static final Logger LOGGER = LoggerFactory.getLogger("norterex.command.logging");

  public static CommandOutput wrap(@NotNull CommandOutput delegate) {
    // The delegate comes back unchanged when debug logging is off or it already logs. This
    // prevents double logging, and the debug level is checked only at wrap time.
    return (!LOGGER.isDebugEnabled() || delegate instanceof LoggingCommandOutput ? delegate : new LoggingCommandOutput(delegate));
  }

  private LoggingCommandOutput(@NotNull CommandOutput delegate) {
    super(delegate);
  }

  @Override
  public void writeStdout(@NotNull String str) {
    LOGGER.debug("stdout: " + str);
    super.writeStdout(str);
  }

  @Override
  public void writeStderr(@NotNull String str) {
    LOGGER.debug("stderr: " + str);
    super.writeStderr(str);
  }
}
