package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * A file two commits' changes share, as the overlap engine reports it in a {@link ChangeResult}: the file's change
 * identity and its path in each of the compared commits (a rename gives other paths).
 */
interface OverlapFile {
    @NotNull
    Object getId();

    /** The path in the commit the overlap is asked for. */
    @NotNull
    String getPath();

    /** The path of the file in the commit the identifier names. */
    @NotNull
    String getPathIn(@NotNull Identifier commit);
}
