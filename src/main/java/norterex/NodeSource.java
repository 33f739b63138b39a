package norterex;

/**
 * Where a {@link NodeBase} node comes from (the node keeps it; nothing reads a member of it).
 */
interface NodeSource {
}
