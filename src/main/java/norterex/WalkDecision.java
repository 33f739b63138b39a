package norterex;

/** What a {@link WalkVisitor} wants done with a directory it is shown before its entries. */
enum WalkDecision {
    CONTINUE,
    SKIP_SUBTREE,
    TERMINATE
}
