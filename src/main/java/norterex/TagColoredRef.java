package norterex;

/**
 * A ref label drawn in the tag colour whatever ref it names.
 */
public interface TagColoredRef extends ChangeInfo {
}
