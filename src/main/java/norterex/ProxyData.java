package norterex;

/**
 * Data a log entry carries for its owner; the entry only stores it.
 */
public interface ProxyData {
}
