package norterex;

/**
 * A log filter's decision on an entry.
 */
public interface PendingState {
    /**
     * True if the entry stays in the graph.
     */
    boolean keep();
}
