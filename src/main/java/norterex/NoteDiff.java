package norterex;

import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A run's written notes against the commits it now targets: notes already on a target, and notes to move or remove. */
final class NoteDiff {
    private final @NotNull Map<CommitId, NotesWorkflowHandle> reused;
    private final @NotNull Deque<NotesWorkflowHandle> moved;

    NoteDiff(@NotNull Map<CommitId, NotesWorkflowHandle> reused, @NotNull Deque<NotesWorkflowHandle> moved) {
        this.reused = reused;
        this.moved = moved;
    }

    /** The note already on the commit, taken once. */
    @Nullable NotesWorkflowHandle takeMatching(@NotNull CommitId commit) {
        return reused.remove(commit);
    }

    /** A note on no target commit, to move to a new target. */
    @Nullable NotesWorkflowHandle pollUnmatched() {
        return moved.pollFirst();
    }

    /** The notes neither taken nor moved. */
    @NotNull List<NotesWorkflowHandle> remaining() {
        List<NotesWorkflowHandle> left = new ArrayList<>(reused.values());
        left.addAll(moved);
        return left;
    }
}
