/*
 * Callback that opens a path inside a given repository.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public interface Opener {
    void open(@NotNull Repository repository, @NotNull RelativePath path);
}
