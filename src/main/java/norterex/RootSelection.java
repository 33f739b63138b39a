package norterex;

import org.jetbrains.annotations.NotNull;

/** The repository a log view shows, as its selection listener is told it. */
public record RootSelection(@NotNull ConversationRef root) {
    @NotNull
    public static RootSelection of(@NotNull ConversationRef root) {
        return new RootSelection(root);
    }
}
