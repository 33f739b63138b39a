/*
 * Callback with no result that may throw IOException.
 */
package norterex;

import java.io.IOException;

@FunctionalInterface
interface IoRunnable {
  void run() throws IOException;
}
