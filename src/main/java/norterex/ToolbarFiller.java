package norterex;

/** Adds buttons to a tool bar. */
@FunctionalInterface
interface ToolbarFiller {
    void build(ToolBarBuilder parent);
}
