/*
 * Callback handed each commit with an int id and a factory for the graph.
 */
package norterex;

public interface CommitVisitor {
    boolean accept(int id, CommitData commit, GraphFactory factory) throws RepositoryException;
}
