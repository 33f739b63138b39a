package norterex;

/** The branches a finished release or hotfix goes into: the master branch, the develop branch, or both (Git-Flow's way). */
public record FinishTarget(boolean master, boolean develop) {
    public static final FinishTarget DEFAULT = new FinishTarget(true, true);
}
