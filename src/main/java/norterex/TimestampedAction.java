/*
 * Callback taking a millisecond timestamp that may throw IOException.
 */
package norterex;

import java.io.IOException;

@FunctionalInterface
interface TimestampedAction {
  void run(long timestamp) throws IOException;
}
