/*
 * Callback that rebuilds the graph and may fail with a RepositoryException.
 */
package norterex;

public interface GraphUpdater {

  void updateGraph() throws RepositoryException;
}
