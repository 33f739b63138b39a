package norterex.merge;

import org.jetbrains.annotations.NotNull;

import norterex.BlockStatus;

/** A change block of the three-way merge editor: a pair in the merge pane or one of its sides in a side pane. */
public abstract class ChangeBlock {
    @NotNull
    private BlockStatus status;

    protected ChangeBlock(@NotNull BlockStatus status) {
        this.status = status;
    }

    @NotNull
    public BlockStatus getStatus() {
        return status;
    }

    public void setStatus(@NotNull BlockStatus status) {
        this.status = status;
    }
}
