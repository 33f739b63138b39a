package norterex;

/** Where a log context's commits are read from (LogContext.getCommitSource). */
public interface CommitSource {
}
