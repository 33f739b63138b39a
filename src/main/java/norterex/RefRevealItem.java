package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A ref's head commit to reveal; with the working-tree flag, its working-tree row where the graph shows one. */
public final class RefRevealItem extends RevealItem {
    @NotNull
    private final CommitId commit;
    @Nullable
    private final LabelPair ref;
    private final boolean workingTree;

    public RefRevealItem(@NotNull CommitId commit, @Nullable LabelPair ref, boolean workingTree) {
        this.commit = commit;
        this.ref = ref;
        this.workingTree = workingTree;
    }

    @NotNull
    public CommitId getCommit() {
        return commit;
    }

    @Nullable
    public LabelPair getRef() {
        return ref;
    }

    public boolean isWorkingTree() {
        return workingTree;
    }
}
