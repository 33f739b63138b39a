package norterex;

/**
 * The options a three-way merge runs with (ThreeWayMergeHandler.merge, MergeStepListener): handed on to the merge; no
 * code of the program reads a member of them.
 */
public interface MergeOptions {
}
