package norterex;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Starts child processes.
 */
interface ProcessLauncher {
  /**
   * Starts the requested process from its command, working directory and
   * environment.
   */
  @NotNull ChildProcess launch(@NotNull LaunchResult launchRequest) throws IOException;
}
