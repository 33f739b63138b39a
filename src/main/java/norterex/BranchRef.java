package norterex;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * What a refresh found in the repository besides the graph: the commits of its refs, the counts of stashes, tags and
 * reflog entries and whether the work tree has local changes, stamped with a hash of HEAD and the refs.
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
    private final boolean localChanges;

    public BranchRef(@NotNull ConversationRef conversation, @NotNull Set<CommitId> commitIds, int stashCount, boolean tags,
                     int reflogCount, int id, boolean localChanges) {
        this.conversation = conversation;
        this.commitIds = Set.copyOf(commitIds);
        this.stashCount = stashCount;
        this.tags = tags;
        this.reflogCount = reflogCount;
        this.id = id;
        this.localChanges = localChanges;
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

    /** Whether the work tree had changes against HEAD (staged, changed or deleted tracked files) when it was read. */
    public boolean hasLocalChanges() {
        return localChanges;
    }
}
