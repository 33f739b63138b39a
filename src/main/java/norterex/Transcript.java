package norterex;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The transcript of a conversation: its items, whether earlier items were left out, and the turns the items belong
 * to (where each starts, and its prompt); without turns the items show as one run.
 */
public record Transcript(@NotNull String id, @NotNull List<ConversationItem> items, boolean truncated, @NotNull List<Turn> turns) {
    /** A turn of the conversation: the index of its first item and the prompt it was asked with. */
    public record Turn(int start, @NotNull String prompt) {
    }

    public Transcript {
        items = List.copyOf(items);
        turns = List.copyOf(turns);
    }

    public Transcript(@NotNull String id, @NotNull List<ConversationItem> items, boolean truncated) {
        this(id, items, truncated, List.of());
    }

    /** The transcript with one more turn, asked with the prompt, after its own. */
    @NotNull Transcript withTurn(@NotNull String prompt, @NotNull List<ConversationItem> turnItems) {
        List<ConversationItem> all = new ArrayList<>(items);
        all.addAll(turnItems);
        List<Turn> allTurns = new ArrayList<>(turns);
        allTurns.add(new Turn(items.size(), prompt));
        return new Transcript(id, all, truncated, allTurns);
    }
}
