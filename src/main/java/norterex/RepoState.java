package norterex;

/** Whether a repository can be logged: ready (HEAD at a commit), unborn (no commit yet) or broken (its config can't be read). */
public enum RepoState {
    READY,
    UNBORN,
    BROKEN
}
