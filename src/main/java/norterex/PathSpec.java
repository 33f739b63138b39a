package norterex;

import org.jetbrains.annotations.NotNull;

/** A path of a repository a scan looks for, and how it matches. */
record PathSpec(@NotNull RelativePath path, @NotNull PathSpecKind kind) {
    boolean matches(@NotNull RelativePath candidate) {
        return switch (kind) {
            case EXACT -> path.equals(candidate);
        };
    }
}
