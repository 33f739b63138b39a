/*
 * Records one transcript item for a command the agent ran or a file it changed; each getter
 * returns its record component unchanged, and output may be null.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A command the agent ran or a file change it made. */
public record CommandItem(@NotNull String id, @NotNull CommandKind kind, @NotNull String command, @NotNull RunStatus status,
                          @Nullable String output) implements ItemContent {
    /**
     * Overrides ItemContent's accessor so the item can be identified through that interface.
     */
    @Override
    public @NotNull String getId() {
        return id;
    }

    public @NotNull CommandKind getKind() {
        return kind;
    }

    public @NotNull String getCommand() {
        return command;
    }

    public @NotNull RunStatus getStatus() {
        return status;
    }

    public @Nullable String getOutput() {
        return output;
    }
}
