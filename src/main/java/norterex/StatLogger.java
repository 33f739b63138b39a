package norterex;

/**
 * Collects timing statistics of expensive operations.
 */
public interface StatLogger {
    void logStat(String message);
}
