package norterex;

import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

/** Registers a repository tab's refresh with its AI workers' context: they run it after they changed the repository. */
final class EditorActions {
    private EditorActions() {
    }

    static void register(@NotNull Consumer<ConversationRef> refresh, @NotNull ExecutionContext context) {
        context.setRefresh(refresh);
    }
}
