/*
 * Single-method contract turning a base path and a name into a prepared Path.
 */
package norterex;

import java.io.IOException;
import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

@FunctionalInterface
public interface PathPreparer
{
	@NotNull
	Path prepare( @NotNull Path base, @NotNull String name ) throws IOException;
}
