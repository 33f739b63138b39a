/*
 * Immutable row of the mini log: a commit's info plus flags fixed at construction, with the commit
 * id, summary and parents read through from that info.
 */
package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class MiniLogEntry {

    private final Commit2 node;
    private final boolean selected;
    private final boolean scoped;
    private final boolean included;
    private final boolean head;
    private final boolean pushable;

    /**
     * Parameter order differs from field order: pushable comes second, before selected, scoped,
     * included and head.
     */
    public MiniLogEntry(Commit2 node, boolean pushable, boolean selected, boolean scoped, boolean included, boolean head) {
        this.node = node;
        this.selected = selected;
        this.scoped = scoped;
        this.included = included;
        this.head = head;
        this.pushable = pushable;
    }

    @NotNull
    public CommitId getCommit() {
        return node.getId();
    }

    public String getLabel() {
        return node.getSummary();
    }

    public List getParents() {
        return node.getParents();
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isScoped() {
        return scoped;
    }

    public boolean isIncluded() {
        return included;
    }

    public boolean isHead() {
        return head;
    }

    public boolean isPushable() {
        return pushable;
    }
}
