package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The weights of one sash of the standard window (ViewLayout.resetSashes); NONE: none of its own, the layout's defaults. */
public record LayoutWeights(@Nullable int[] weights) {
    public static final LayoutWeights NONE = new LayoutWeights(null);

    /** These weights, or the defaults when there are none for as many children. */
    @NotNull
    int[] orElse(@NotNull int... defaults) {
        return weights != null && weights.length == defaults.length ? weights.clone() : defaults;
    }
}
