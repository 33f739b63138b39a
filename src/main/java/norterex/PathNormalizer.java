/*
 * Replaces each backslash with a forward slash and changes nothing else, so "a\b/c" becomes
 * "a/b/c".
 */
package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Paths written with '/' as separator.
 */
public final class PathNormalizer {
    private PathNormalizer() {
    }

    @NotNull
    public static String normalize(@NotNull String path) {
        return path.replace('\\', '/');
    }
}
