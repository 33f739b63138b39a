package norterex;

/** Whether the walk goes on after a {@link WalkVisitor} saw an entry. */
enum VisitResult {
    CONTINUE,
    TERMINATE
}
