package norterex;

import org.jetbrains.annotations.NotNull;

/** Holds the message of a repository's next commit (the commit pane's message). */
public interface CommitMessageStore {
    void setMessage(@NotNull ConversationRef repository, @NotNull String message);
}
