package norterex;

/**
 * An item that names the revision it shows.
 */
interface Revisioned {
    RevisionId getRevision();
}
