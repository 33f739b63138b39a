package norterex;

import org.jetbrains.annotations.NotNull;

/** The state of a repository an AI worker reads: the repository it was read from. */
public interface RewordState {
    @NotNull
    ConversationRef root();
}
