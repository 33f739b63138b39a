/*
 * Receives a command's output as log messages and separate stdout and stderr lines; finish, reset
 * and flush default to doing nothing.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public interface CommandOutput extends OutputSink {
  Logger LOG = LoggerFactory.getLogger("norterex.command");
  CommandOutput DEFAULT = new PrintingCommandOutput();
  CommandOutput NULL = new NullCommandOutput();

  void log(@NotNull String message);

  void writeStdout(@NotNull String line);

  void writeStderr(@NotNull String line);

  default void finish() {
  }

  default void reset() {
  }

  default void flush() {
  }
}
