package norterex;

/** What an opened repository is: one with a work tree whose HEAD can be moved to a branch or commit, or a bare one. */
public enum ConversationKind {
    BRANCH, BARE
}
