package norterex;

/**
 * How many of the first nodes of a sorted graph an operation may touch.
 */
public interface NodeLimit {
    int limit(int nodeCount);
}
