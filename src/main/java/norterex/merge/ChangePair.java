package norterex.merge;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import norterex.BlockStatus;
import norterex.ChangeSide;

/** A region of the merge pane where ours, theirs or both differ from the common base, with the matching region of each side. */
public final class ChangePair extends ChangeBlock {
    @NotNull
    private final ChangeSide leftSide;
    @NotNull
    private final ChangeSide rightSide;

    /** The sides' statuses say which side changed the base (CONFLICT on both: both did, differently). */
    public ChangePair(@NotNull BlockStatus status, @NotNull BlockStatus leftStatus, @NotNull BlockStatus rightStatus) {
        super(status);
        this.leftSide = new ChangeSide(this, true, leftStatus);
        this.rightSide = new ChangeSide(this, false, rightStatus);
    }

    @NotNull
    public ChangeSide getLeftSide() {
        return leftSide;
    }

    @NotNull
    public ChangeSide getRightSide() {
        return rightSide;
    }

    /** The left side if ours changed the base here, else null. */
    @Nullable
    public ChangeSide getLeftBound() {
        return leftSide.getStatus() == BlockStatus.UNCHANGED ? null : leftSide;
    }

    /** The right side if theirs changed the base here, else null. */
    @Nullable
    public ChangeSide getRightBound() {
        return rightSide.getStatus() == BlockStatus.UNCHANGED ? null : rightSide;
    }
}
