package norterex;

/**
 * A repository job was cancelled by the user.
 */
public class GraphCancelledException extends GraphException {
}
