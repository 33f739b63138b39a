package norterex;

/**
 * The identity of a commit's change set: the key under which its overlap results are stored ({@link OverlapStore}) and
 * entities are found ({@link EntityStore}); callers only compare it.
 */
interface Identifier {
}
