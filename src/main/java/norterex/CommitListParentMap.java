package norterex;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import org.jetbrains.annotations.NotNull;

/**
 * ParentMap over a list of entries that it reads when walked, so it shows changes made to the
 * entries' links after it was created.
 */
final class CommitListParentMap implements ParentMap {
    @NotNull
    private final List<CommitEntry> list;

    CommitListParentMap(@NotNull List<CommitEntry> list) {
        this.list = list;
    }

    @Override
    public void forEachValue(@NotNull BiConsumer consumer) {
        for (CommitEntry commit : list) {
            consumer.accept(commit.getCommitId(), commit.getParentInfo());
        }
    }

    @Override
    public void forEachParents(@NotNull BiConsumer consumer) {
        for (CommitEntry commit : list) {
            List<CommitId> parents = new ArrayList<>();
            for (CommitEntry parent : commit.getParents()) {
                parents.add(parent.getCommitId());
            }
            consumer.accept(commit.getCommitId(), parents);
        }
    }
}
