package norterex;

import org.jetbrains.annotations.NotNull;

import norterex.merge.ChangeBlock;
import norterex.merge.ChangePair;

/** One side (ours left, theirs right) of a merge editor's change pair, as its side pane shows it. */
public final class ChangeSide extends ChangeBlock {
    @NotNull
    private final ChangePair pair;
    private final boolean left;

    public ChangeSide(@NotNull ChangePair pair, boolean left, @NotNull BlockStatus status) {
        super(status);
        this.pair = pair;
        this.left = left;
    }

    @NotNull
    public ChangePair getPair() {
        return pair;
    }

    public boolean isLeft() {
        return left;
    }
}
