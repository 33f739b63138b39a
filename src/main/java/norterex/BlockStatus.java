package norterex;

/** How far a change block of the merge editor is solved. */
public enum BlockStatus {
    /** This side left the common base as it was. */
    UNCHANGED(true),
    /** Changed on one side only (or the same way on both): merged without asking. */
    CHANGED(true),
    /** Both sides changed the base differently: still to be solved. */
    CONFLICT(false),
    /** Solved by taking a side into the merge result. */
    TAKEN(true);

    private final boolean resolved;

    BlockStatus(boolean resolved) {
        this.resolved = resolved;
    }

    public boolean isResolved() {
        return resolved;
    }
}
