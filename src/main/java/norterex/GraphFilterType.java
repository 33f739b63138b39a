package norterex;

/** What a log view is restricted to; a view without one (null) shows the whole repository. A subtree log follows the merges its Include Merge items choose. */
public enum GraphFilterType {
    SUBTREE
}
