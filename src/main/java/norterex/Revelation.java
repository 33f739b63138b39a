package norterex;

import org.jetbrains.annotations.Nullable;

/** What the panes are to show after a model refresh: the commit to reveal and the mode it was asked for, or a reset of the pending reveal. */
final class Revelation {
    // the requested commit could not be revealed: the pending reveal is dropped
    static final Revelation FAILED = new Revelation(null, null, true);

    private final @Nullable CommitId revealTarget;
    private final @Nullable ViewType selectionHint;
    private final boolean reset;

    Revelation(@Nullable CommitId revealTarget, @Nullable ViewType selectionHint, boolean reset) {
        this.revealTarget = revealTarget;
        this.selectionHint = selectionHint;
        this.reset = reset;
    }

    @Nullable CommitId getRevealTarget() {
        return revealTarget;
    }

    @Nullable ViewType getSelectionHint() {
        return selectionHint;
    }

    boolean isReset() {
        return reset;
    }

    @Override
    public String toString() {
        return "Revelation(" + revealTarget + ", " + selectionHint + (reset ? ", reset)" : ")");
    }
}
