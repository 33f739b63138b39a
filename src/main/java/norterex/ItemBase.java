package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** An item of a source, named after it; what it refers to is given by the kind of item. */
public abstract class ItemBase {
    @NotNull
    private final ItemSource source;

    protected ItemBase(@NotNull ItemSource source) {
        this.source = source;
    }

    @NotNull
    public final String getName() {
        return source.getName();
    }

    /** The conversation the item refers to; none until it is known. */
    @Nullable
    public ConversationRef getTarget() {
        return null;
    }
}
