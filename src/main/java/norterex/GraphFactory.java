/*
 * Single-method factory for a GraphLayout2 that may fail with RepositoryException.
 */
package norterex;

public interface GraphFactory {
    GraphLayout2 createGraph() throws RepositoryException;
}
