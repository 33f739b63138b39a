package norterex;

/** How a CommandTask runs its command: SYNC on the calling thread. */
enum TaskKind {
    SYNC
}
