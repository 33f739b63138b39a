package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Something that names a commit: a ref or a commit id.
 */
public interface Commitish {
    @NotNull
    String getName();

    @NotNull
    String getDisplayName();
}
