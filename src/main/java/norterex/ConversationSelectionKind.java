package norterex;

/**
 * Kind of a conversation selection.
 */
public enum ConversationSelectionKind {
    NEW_CONVERSATION,
    SESSION,
    MORE_CONVERSATIONS
}
