/*
 * Mutable formatting context passed down the markdown tree. Nodes that change formatting work on a
 * copy, so their counters stay scoped to their subtree, while every copy shares one references
 * map.
 */
package norterex;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class RenderState {

    public final Map references;

    public int strongDepth, emphasisDepth, codeDepth, strikeDepth, blockDepth, inlineCodeDepth, headingLevel;
    public int listDepth;
    public Boolean orderedList;
    /**
     * Created anew for each list and passed to the sink with every list indent; it is null outside
     * lists.
     */
    @Nullable public Object listItem;

    public RenderState(@NotNull Map references) {
        this.references = references;
    }

    public RenderState copy() {
        RenderState state = new RenderState(references);
        state.strongDepth = strongDepth;
        state.emphasisDepth = emphasisDepth;
        state.codeDepth = codeDepth;
        state.strikeDepth = strikeDepth;
        state.blockDepth = blockDepth;
        state.inlineCodeDepth = inlineCodeDepth;
        state.headingLevel = headingLevel;
        state.listDepth = listDepth;
        state.orderedList = orderedList;
        state.listItem = listItem;
        return state;
    }

}
