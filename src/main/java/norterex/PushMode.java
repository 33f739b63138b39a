package norterex;

/** How a push treats the submodules of the pushed commits: {@code off} pushes the repository's own refs only. */
enum PushMode {
    off
}
