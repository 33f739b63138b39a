package norterex;

/**
 * The id of the revision a {@link Tree} ref points at (callers only pass it on).
 */
interface RevisionId {
}
