package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/** The rows a list shows of its input: the conversation rows, in the input's order, at most the list's maximum. */
final class ListContentProvider {
    @NotNull
    List<ConversationSelector> getElements(@NotNull List<?> input, int maxRows) {
        return input.stream().filter(ConversationSelector.class::isInstance).map(ConversationSelector.class::cast)
                .limit(maxRows).toList();
    }
}
