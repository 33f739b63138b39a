package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * What a log needs of a repository: its shared data and its graph store.
 */
public final class CreateContextResult {
    @NotNull public final LayoutData data;
    @NotNull public final GraphStore graphStore;

    public CreateContextResult(@NotNull LayoutData data, @NotNull GraphStore graphStore) {
        this.data = data;
        this.graphStore = graphStore;
    }
}
