package norterex;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/** A commit of a jump tree; equal to another tree's node of the same commit. */
final class JumpTreeNode {
    @NotNull
    private final CommitId commitId;
    final List<JumpTreeNode> children = new ArrayList<>();

    JumpTreeNode(@NotNull CommitId commitId) {
        this.commitId = commitId;
    }

    @NotNull
    CommitId getCommitId() {
        return commitId;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof JumpTreeNode node && node.commitId.equals(commitId);
    }

    @Override
    public int hashCode() {
        return commitId.hashCode();
    }

    @Override
    public String toString() {
        return commitId.toString();
    }
}
