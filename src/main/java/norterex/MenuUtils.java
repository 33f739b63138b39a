package norterex;

import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;

final class MenuUtils {
    private MenuUtils() {
    }

    /** Accepts the window's state while it shows the repository (a menu made for it applies then). */
    @NotNull
    static Predicate<RepoEvent> forConversation(@NotNull ConversationRef conversation) {
        return event -> event.getRepository().getPath().equals(conversation.getPath());
    }
}
