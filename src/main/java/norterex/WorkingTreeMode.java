package norterex;

/** When the log graph shows the working tree's row: on demand, or for now (until the head moves or the tree changes). */
public enum WorkingTreeMode {
    ondemand,
    temporary
}
