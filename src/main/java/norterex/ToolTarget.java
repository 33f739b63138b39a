package norterex;

/** What an external tool is offered for: a directory, a file, or both. */
public enum ToolTarget {
    DIR, FILE, BOTH
}
