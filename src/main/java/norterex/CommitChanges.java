package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The changes of the logged path in one commit, one per parent.
 */
final class CommitChanges {
    @NotNull
    private final List<ParentChange> changes;

    CommitChanges(@NotNull List<ParentChange> changes) {
        this.changes = List.copyOf(changes);
    }

    @NotNull
    List<CommitId> getParentIds() {
        return changes.stream().map(ParentChange::getParentId).toList();
    }
}
