package norterex;

/**
 * Checked before each access to a repository's storage (owner thread, not closed).
 */
public interface AccessGuard {
    void run();
}
