package norterex;

/**
 * The graph entry standing for the working tree.
 */
public interface WorkingTreeCommit {
}
