package norterex;

/** The view whose line numbers an edit of the changes view selection is given in. */
public enum DiffViewMode {
    unified,
    left,
    right
}
