package norterex;

/** One thing a reveal request shows: commits (CommitRevealItem) or a ref's head (RefRevealItem). */
public abstract class RevealItem {
}
