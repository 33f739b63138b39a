/*
 * Tells whether table cell (i, j) may serve as an alignment endpoint.
 */
package norterex;

@FunctionalInterface
public interface EndpointPredicate {
	boolean isEndpoint(final int i, final int j);
}
