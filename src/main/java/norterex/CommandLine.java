package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What an agent backend reads from the output of one run: the session id the agent reported ({@code id}), the
 * error the run ended with ({@code title}), and the transcript items.
 */
public record CommandLine(@Nullable String id, @Nullable String title, @NotNull List<ConversationItem> items) {
    public CommandLine {
        items = List.copyOf(items);
    }

    public @Nullable String getId() {
        return id;
    }

    public @Nullable String getTitle() {
        return title;
    }

    public @NotNull List<ConversationItem> getItems() {
        return items;
    }

    public @Nullable String getSessionId() {
        return id;
    }

    public @Nullable String getErrorMessage() {
        return title;
    }

    public boolean isError() {
        return title != null;
    }

    /** The last assistant text of the transcript. */
    public @Nullable AssistantText getResult() {
        for (int i = items.size() - 1; i >= 0; i--) {
            if (items.get(i) instanceof ContentItem item && item.getContent() instanceof AssistantText text) {
                return text;
            }
        }
        return null;
    }

    public @Nullable String getOutput() {
        AssistantText result = getResult();
        return result != null ? result.getText() : null;
    }
}
