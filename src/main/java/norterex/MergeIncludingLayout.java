package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The painting layout of a log filtered with its graph kept (topological filtering): the log
 * builder keeps the matching commits linked through their rewritten parents, and with
 * {@code alwaysIncludeMerges} the merges by which they are reached; the rows are labelled as in
 * {@link SimpleLayout}.
 */
final class MergeIncludingLayout extends SimpleLayout {
    MergeIncludingLayout(@NotNull GraphModel graph, @NotNull RenderData data, @Nullable LayoutListener listener, @Nullable RenderContext context,
                         boolean alwaysIncludeMerges, boolean showHidden) {
        super(graph, data, listener, context);
    }
}
