package norterex;

/**
 * A value kept in an {@link EntityStore} or a {@link NodeRegistry}; stores compare and map it, nothing reads a member.
 */
interface Entity {
}
