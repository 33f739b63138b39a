package norterex;

import org.jetbrains.annotations.NotNull;

/** A heading of the refs tree shown as bold text ("Local Branches", "Tags"). */
class LabelNode extends LocalGroupNode {
    final @NotNull String label;

    LabelNode(@NotNull String label, int depth) {
        super(label, depth);
        this.label = label;
    }
}
