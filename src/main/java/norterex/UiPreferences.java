package norterex;

import org.jetbrains.annotations.NotNull;

/** The message panels' remembered state: the history of the commit and merge messages entered. */
public final class UiPreferences {
    @NotNull
    private final MessageHistory commitMessageHistory;

    public UiPreferences(@NotNull ConfigStore store) {
        commitMessageHistory = new MessageHistory(store, "commit.message.history");
    }

    @NotNull
    public MessageHistory getCommitMessageHistory() {
        return commitMessageHistory;
    }
}
