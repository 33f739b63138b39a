package norterex;

import org.jetbrains.annotations.NotNull;

/** The path a renamed or copied file had in the commit it is compared with. */
public record PathSource(@NotNull RelativePath path) {
    @NotNull
    public RelativePath getPath() {
        return path;
    }
}
