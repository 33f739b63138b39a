package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Reads a settings entry from its settings node and writes it back. */
public interface PartConverter {
    /** The entry stored in the node, or {@code null} if the node holds none. */
    @Nullable
    Object fromPart(@NotNull AgentEnvironment node);

    void toPart(@NotNull Object entry, @NotNull AgentEnvironment node);
}
