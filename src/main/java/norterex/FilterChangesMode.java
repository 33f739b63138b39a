package norterex;

/**
 * Whether the log walk loads each commit's file changes for filtering.
 */
enum FilterChangesMode {
    NEVER
}
