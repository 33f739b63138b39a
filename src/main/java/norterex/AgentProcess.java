/*
 * Declares a named agent process that can be started and stopped, where stopping may fail with a
 * configuration error.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public interface AgentProcess extends Named {
  @NotNull String getName();

  void start();

  void stop() throws ConfigException;
}
