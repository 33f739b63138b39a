package norterex;

import org.jetbrains.annotations.NotNull;

/** The submodule a graph row stands for (the row's extra data): its folder in the repository's working tree. */
public final class SubmoduleRef implements EntryExtra {
    @NotNull
    private final RelativePath path;

    public SubmoduleRef(@NotNull RelativePath path) {
        this.path = path;
    }

    @NotNull
    public RelativePath getPath() {
        return path;
    }
}
