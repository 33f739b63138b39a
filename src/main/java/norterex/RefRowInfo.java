package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The hover target on a ref label of a graph row: the row part hit there and the ref the label shows. */
final class RefRowInfo implements RowInfo {
    @NotNull
    private final RowInfo hit;
    @NotNull
    private final BranchRef2 ref;

    RefRowInfo(@NotNull RowInfo hit, @NotNull BranchRef2 ref) {
        this.hit = hit;
        this.ref = ref;
    }

    @NotNull
    BranchRef2 getRef() {
        return ref;
    }

    @NotNull
    @Override
    public NodeGraphRow getContext() {
        return hit.getContext();
    }

    @Nullable
    @Override
    public AbstractImageProvider getDrawer() {
        return hit.getDrawer();
    }

    @Override
    public boolean isValid() {
        return hit.isValid();
    }
}
