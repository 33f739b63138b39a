package norterex;

import org.jetbrains.annotations.NotNull;

/** Whether a repository can start a merge: it has a work tree and no merge, rebase, cherry-pick or revert is under way. */
final class MergeSupport {
    private MergeSupport() {
    }

    static boolean isMergeable(@NotNull ConversationRef conversation) {
        try (Repository6 repository = Repository6.openDetached(conversation.getPath(), conversation.getContext())) {
            final RebaseStateType state = repository.getInProgressState();
            return state == null || state == RebaseStateType.BISECTING;
        }
    }
}
