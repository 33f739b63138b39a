package norterex;

/** Whether a pull request brings commits into the user's branch (incoming) or takes the user's commits elsewhere (outgoing). */
public enum PullDirection {
    incoming,
    outgoing
}
