package norterex;

/**
 * What a log entry without a commit stands for.
 */
public enum MetadataKind {
    NONE,
    CONFLICTS
}
