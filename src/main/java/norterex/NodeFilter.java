package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Told of a log context's layout updates; makes the labels and decorations its nodes show. */
public interface NodeFilter {
    /** The filter that changes nothing (a node cache update with no filter). */
    NodeFilter NOOP = new NoOpLayoutFilter();

    void onUpdate(@NotNull LogContext context, @NotNull LayoutUpdate update);

    @Nullable
    LabelPair createLabel(@NotNull ObjectReader repository, @NotNull ReferenceSpec item);

    @Nullable
    Decoration createDecoration(@NotNull ObjectReader repository, @NotNull DecorationSource source);
}
