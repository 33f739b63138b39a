package norterex;

/** One end of what the commit-files pane compares: a commit, or another revision the graph shows. */
public interface CommitLike {
}
