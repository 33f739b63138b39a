package norterex;

/**
 * Which parents of a merge the commit order continues with first.
 */
enum ParentOrder {
    FIRST_PARENT_FIRST,
    MERGE_PARENTS_FIRST
}
