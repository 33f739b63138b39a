package norterex;

/** Options a push is started with beside the repository's own settings; none are given by the program's callers. */
interface PushOptions {
}
