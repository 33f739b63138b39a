package norterex;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/** Joins a run's transcript to the conversation's transcript before it: the transcript the next turn goes on from. */
final class TranscriptFactory {
    private TranscriptFactory() {
    }

    @NotNull
    static Transcript build(@NotNull Transcript earlier, @NotNull Transcript run, @NotNull TranscriptOptions options) {
        List<ConversationItem> items = new ArrayList<>(earlier.items());
        items.addAll(run.items());
        List<Transcript.Turn> turns = new ArrayList<>(earlier.turns());
        for (Transcript.Turn turn : run.turns()) {
            turns.add(new Transcript.Turn(earlier.items().size() + turn.start(), turn.prompt()));
        }
        return new Transcript(earlier.id(), items, earlier.truncated() || run.truncated(), turns);
    }
}
