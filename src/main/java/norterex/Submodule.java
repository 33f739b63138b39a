package norterex;

import org.jetbrains.annotations.NotNull;

/** A submodule of a repository, at its path there. */
final class Submodule {
    @NotNull
    private final RelativePath path;

    Submodule(@NotNull RelativePath path) {
        this.path = path;
    }

    @NotNull
    RelativePath getPath() {
        return path;
    }
}
