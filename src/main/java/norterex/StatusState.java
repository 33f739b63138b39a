package norterex;

/** The state of a commit's CI job. */
enum StatusState {
    success, failure, pending, other
}
