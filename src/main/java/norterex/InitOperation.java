package norterex;

/**
 * The initialization a repository tab was opened for (RepoControls.createInitOperation): the tab opens the
 * repository once it exists.
 */
public interface InitOperation {
    /** The repository exists now: the tab opens it. */
    void finished();
}
