package norterex;

import org.jetbrains.annotations.Nullable;

/** The filter menu a sidebar view offers, if any. */
@FunctionalInterface
public interface ViewFilter {
    ViewFilter NONE = () -> null;

    @Nullable
    Action get();
}
