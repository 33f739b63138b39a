package norterex;

/** The commit source a log context hands out (LogContextImpl.getCommitSource); no caller reads a member of it. */
final class CommitSourceImpl implements CommitSource {
}
