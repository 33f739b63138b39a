package norterex;

import org.jetbrains.annotations.NotNull;

/** Looks at a node cache's nodes. */
public interface NodeVisitor {
    void visit(@NotNull Nodes nodes);
}
