package norterex;

/** The LFS state of a file: the attributes route it through LFS (expected), its content is an unexpanded pointer, it is lockable, or LFS handled it. */
public enum NodeState {
    expected,
    unexpanded,
    lockable,
    handled
}
