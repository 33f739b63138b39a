package norterex;

import org.jetbrains.annotations.NotNull;

/** Where an item comes from; items are named after it. */
public interface ItemSource {
    @NotNull
    String getName();
}
