package norterex;

/**
 * How a process's output is handed on.
 */
public enum StreamMode {
    /** As the process writes it, unchanged. */
    DEFAULT
}
