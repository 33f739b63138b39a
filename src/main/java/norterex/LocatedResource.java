/*
 * Contract for an update job tied to a non-null file path that can be reloaded.
 */
package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

public interface LocatedResource extends UpdateJob {
    @NotNull
    public Path getPath();

    public void reload();
}
