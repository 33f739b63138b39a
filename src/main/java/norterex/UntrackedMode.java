package norterex;

/** How a refresh counts the untracked files of the work tree. */
enum UntrackedMode {
    // untracked files count as not there: they make no local change
    untrackedMissing
}
