package norterex;

/**
 * Kind of change: a removal from the left, or an addition on the right.
 */
public enum ChangeKind2 {
	ADDED,
	REMOVED;

}
