package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The conversation list's row of a new conversation about to start with an agent; always the first row. */
public record ProcessItem(@NotNull Identified process, @Nullable String title, @Nullable BranchRef2 action)
        implements ConversationSelector {
    /** The key of the process row. */
    static final ConversationSelection INSTANCE =
            new ConversationSelection(ConversationSelectionKind.NEW_CONVERSATION, "process");

    @Override
    public @NotNull ConversationSelection selection() {
        return INSTANCE;
    }
}
