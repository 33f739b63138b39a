package norterex;

/** A commit's mark in a bisection (git's refs/bisect/good-*, refs/bisect/bad, refs/bisect/skip-*). */
public enum BisectStatus {
    good,
    bad,
    skip
}
