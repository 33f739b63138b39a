package norterex;

/** How urgent a notification is. */
public enum Severity {
    INFO,
    WARNING
}
