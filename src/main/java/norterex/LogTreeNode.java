package norterex;

import org.jetbrains.annotations.Nullable;

/** A node of the log's tree as its handlers see it: the repository it belongs to and the commit it shows. */
interface LogTreeNode extends Item<LogTreeNode> {
    @Nullable
    ConversationRef getConversation();

    /**
     * The node's commit entry, or null when the node shows none.
     *
     * @param load     read the commit when the node's entry isn't loaded yet
     * @param parents  a node of several commits (a collapsed range) gives its first
     * @param resolved only an entry whose commit data is read
     */
    @Nullable
    CommitEntry lookupCommit(boolean load, boolean parents, boolean resolved);
}
