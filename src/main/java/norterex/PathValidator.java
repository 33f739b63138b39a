/*
 * Single-method test of whether a path is acceptable, allowed to throw IOException.
 */
package norterex;

import java.io.IOException;
import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

@FunctionalInterface
public interface PathValidator {
  boolean isValid(@NotNull Path path) throws IOException;
}
