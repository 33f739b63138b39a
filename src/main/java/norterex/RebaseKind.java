package norterex;

/**
 * The kind of rebase in progress.
 */
public enum RebaseKind {
    unknown,
    apply,
    merge,
    interactive,
    split,
    modify
}
