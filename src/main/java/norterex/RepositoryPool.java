package norterex;

/**
 * A {@link WorkspaceStore} that keeps the repositories it opened for reuse (the program's store,
 * {@link ClientEnvironmentFactory}, keeps none, so the debug action that lists the pool stays disabled).
 */
public interface RepositoryPool extends WorkspaceStore {
    /** Brings the kept repositories up to date, dropping those no longer open. */
    void update();
}
