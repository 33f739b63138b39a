package norterex;

/** Reveals the graph's head; with the flag, its working-tree row. */
public final class RevealFlagTarget extends RevisionRef {
    private final boolean flag;

    public RevealFlagTarget(boolean flag, Object source) {
        super(source);
        this.flag = flag;
    }

    public boolean getFlag() {
        return flag;
    }
}
