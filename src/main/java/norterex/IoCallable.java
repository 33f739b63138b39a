/*
 * Callback that may return null and may throw IOException.
 */
package norterex;

import java.io.IOException;

import org.jetbrains.annotations.Nullable;

@FunctionalInterface
interface IoCallable<T> {
  @Nullable T call() throws IOException;
}
