package norterex;

/**
 * Hears a three-way merge a ThreeWayMergeHandler runs on a file; the handler is given it with the merge, no code of the
 * program calls a member of it.
 */
public interface MergeListener {
}
