package norterex;

import org.jetbrains.annotations.NotNull;

/** Gives an item's text, e.g. a commit's message. */
public interface ItemFormatter<T> {
    @NotNull
    String toString(@NotNull T item);
}
