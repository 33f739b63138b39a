package norterex;

/**
 * The ref a {@link CommitRefItem} shows the path at: it points at a revision.
 */
interface Tree {
    RevisionId getRevisionId();
}
