package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What the AI workers of a repository tab act on, read from the tab's selection: the tab's repository and its HEAD as
 * the tab's model last read them.
 */
public final class RevealTarget {
    @NotNull
    private final ConversationRef repository;
    @Nullable
    private final CommitId head;

    private RevealTarget(@NotNull ConversationRef repository) {
        this.repository = repository;
        this.head = repository.getHeadCommit();
    }

    /** The state of the tab the event was read from; null without an event (no repository shown yet). */
    @Nullable
    public static RevealTarget from(@Nullable RepoEvent event) {
        return event != null ? new RevealTarget(event.getRepository()) : null;
    }

    @NotNull
    public ConversationRef getRepository() {
        return repository;
    }

    @Nullable
    public CommitId getHead() {
        return head;
    }
}
