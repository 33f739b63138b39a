package norterex;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * What a refresh found in the repository besides the graph: the commits of its refs and the counts of stashes, tags and
 * reflog entries, stamped with the refresh's id.
 */
public final class BranchRef {
    @NotNull
    private final ConversationRef conversation;
    @NotNull
    private final Set<CommitId> commitIds;
    private final int stashCount;
    private final boolean tags;
    private final int reflogCount;
    private final int id;

    public BranchRef(@NotNull ConversationRef conversation, @NotNull Set<CommitId> commitIds, int stashCount, boolean tags,
                     int reflogCount, int id) {
        this.conversation = conversation;
        this.commitIds = Set.copyOf(commitIds);
        this.stashCount = stashCount;
        this.tags = tags;
        this.reflogCount = reflogCount;
        this.id = id;
    }

    @NotNull
    public ConversationRef getConversation() {
        return conversation;
    }

    @NotNull
    public Set<CommitId> getCommitIds() {
        return commitIds;
    }

    public int getStashCount() {
        return stashCount;
    }

    public boolean hasTags() {
        return tags;
    }

    public int getReflogCount() {
        return reflogCount;
    }

    public int getId() {
        return id;
    }
}
