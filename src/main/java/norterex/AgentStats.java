/*
 * Debug-only timing helper: startTimer returns a Long.MIN_VALUE sentinel when debug logging is
 * off, and logDuration then returns at once, so timing costs nearly nothing unless debug is on.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public final class AgentStats {
  private static final Logger log = LoggerFactory.getLogger("norterex.agent.stats");

  public static long startTimer() {
    return log.isDebugEnabled() ? System.currentTimeMillis() : Long.MIN_VALUE;
  }

  public static void logDuration(final long startTime, final @NotNull String operation, final @NotNull String details) {
    if (startTime == Long.MIN_VALUE)
      return;

    // Clamped at zero in case the wall clock moves backwards between the two reads.
    final long durationMillis = Math.max(0, System.currentTimeMillis() - startTime);
    final String message = "operation=" + operation + " durationMs=" + durationMillis + ' ' + details;
    if (durationMillis > 100) log.warn(message);
    else log.debug(message);
  }
}
