package norterex;

import org.jetbrains.annotations.NotNull;

public interface RepoOpener {
    void open(@NotNull Repository currentRepo, @NotNull RepoLocation targetLocation);

    /** Opens the location for an opened repository, through its config. */
    default void open(@NotNull ConversationRef conversation, @NotNull RepoLocation targetLocation) {
        open(conversation.getConfigFile(), targetLocation);
    }
}
