package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** What deleting one Agent conversation involves. */
final class EntryPredicates {
    private final @NotNull DeletionRequest request;
    private final @NotNull ConversationRef conversation;
    private final @Nullable Path worktreePath;
    private final boolean hasNotes;

    /**
     * @param conversation    the repository the deletion runs in
     * @param defaultWorktree where the conversation's worktree would be
     * @param threadDir       the conversation storage directory, if the repository has a common root
     * @param worktreePath    the conversation's worktree, if it has one of its own
     */
    EntryPredicates(@NotNull DeletionRequest request, @NotNull ConversationRef conversation, @NotNull Path defaultWorktree,
                    @Nullable Path threadDir, @Nullable Path worktreePath, boolean hasNotes) {
        this.request = request;
        this.conversation = conversation;
        this.worktreePath = worktreePath;
        this.hasNotes = hasNotes;
    }

    @NotNull DeletionRequest getRequest() {
        return request;
    }

    @NotNull ConversationRef getConversation() {
        return conversation;
    }

    @Nullable Path getWorktreePath() {
        return worktreePath;
    }

    /** The directory the deletion removes that may be open elsewhere, if there is one. */
    @Nullable Path getPath() {
        return worktreePath;
    }

    boolean hasNotes() {
        return hasNotes;
    }

    /** Whether notes are removed. */
    boolean isActivity() {
        return hasNotes;
    }

    /** Whether a worktree is removed. */
    boolean isOutput() {
        return worktreePath != null;
    }
}
