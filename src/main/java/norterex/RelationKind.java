package norterex;

/** How one commit relates to another: the same, ahead of it (it is an ancestor), behind it, or diverged. */
public enum RelationKind {
    equal,
    ahead,
    behind,
    diverged
}
