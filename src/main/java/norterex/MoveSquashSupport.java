package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The drop rules of a commit dragged in the graph: one commit, not a merge, onto another commit that is no merge; a move goes
 * above the target row (refused where the commit already is), a squash melds the commit into the target.
 */
final class MoveSquashSupport {
    private MoveSquashSupport() {
    }

    /** The target the dragged commit moves above, TRUE (above), and the hint; no target when the drop is refused. */
    @NotNull
    static ExecResult<CommitEntry, Boolean, String> resolveMove(@NotNull List selection, @Nullable CommitEntry target, @NotNull CommitLookup lookup) {
        final String refused = refusal(selection, target);
        if (refused != null) {
            return new ExecResult<>(null, null, refused);
        }
        final CommitEntry source = CommitDndHandler.toCommit(selection.getFirst());
        if (lookup.rowOf(source) == lookup.rowOf(target) - 1) {
            return new ExecResult<>(null, null, "The commit is already there.");
        }
        return new ExecResult<>(target, Boolean.TRUE, "Move \"" + source.getSubject() + "\" above \"" + target.getSubject() + "\"");
    }

    /** The target the dragged commit is squashed into, and the hint; no target when the drop is refused. */
    @NotNull
    static ChangeBatch<CommitEntry, String> resolveSquash(@NotNull List selection, @Nullable CommitEntry target, @NotNull CommitLookup lookup) {
        final String refused = refusal(selection, target);
        if (refused != null || lookup.rowOf(target) < 0) {
            return new ChangeBatch<>(null, refused);
        }
        final CommitEntry source = CommitDndHandler.toCommit(selection.getFirst());
        return new ChangeBatch<>(target, "Squash \"" + source.getSubject() + "\" into \"" + target.getSubject() + "\"");
    }

    // why the drop can't be, null if it can
    @Nullable
    private static String refusal(@NotNull List selection, @Nullable CommitEntry target) {
        if (selection.size() != 1) {
            return "Only one commit can be moved at a time.";
        }
        final CommitEntry source = CommitDndHandler.toCommit(selection.getFirst());
        if (source == null || target == null || source == target || source.getKey() == null || target.getKey() == null) {
            return "";
        }
        return source.getMoveRestriction() != null ? source.getMoveRestriction() : target.getMoveRestriction();
    }
}
