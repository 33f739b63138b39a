package norterex;

import java.util.Collection;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CollectionHelper {
    private CollectionHelper() {
    }

    /** The only item, mapped; null when there are none or several. */
    @Nullable
    public static <T, R> R single(@NotNull Collection<? extends T> items, @NotNull Function<? super T, ? extends R> mapper) {
        return items.size() == 1 ? mapper.apply(items.iterator().next()) : null;
    }
}
