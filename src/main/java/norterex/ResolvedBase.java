package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A path resolved to what lies there: the owner's data for it, its entries and its child paths (null if unknown). */
public abstract class ResolvedBase {
    @NotNull
    private final RelativePath path;

    protected ResolvedBase(@NotNull RelativePath path) {
        this.path = path;
    }

    @NotNull
    public RelativePath getPath() {
        return path;
    }

    @Nullable
    public abstract EntryOwner getOwner();

    @Nullable
    protected abstract List getEntries();

    @Nullable
    protected abstract List getChildren();
}
