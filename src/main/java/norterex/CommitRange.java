package norterex;

/**
 * The range a path log item's changes are compared over (made by {@link RevisionItem#createRange()}).
 */
interface CommitRange {
}
