/*
 * Holds one tool call of the agent with its id, name, title, input, output, details, status and
 * result; each getter returns its record component unchanged, and getId is the one that implements
 * ItemContent.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A tool the agent called, with what it got and gave back. */
public record ToolUse(@NotNull String id, @NotNull String name, @NotNull String title, @Nullable String input,
                      @Nullable String output, @Nullable String details, @NotNull RunStatus status,
                      @Nullable String result) implements ItemContent {
    @Override
    public @NotNull String getId() {
        return id;
    }

    public @NotNull String getName() {
        return name;
    }

    public @NotNull String getTitle() {
        return title;
    }

    /**
     * Input, output, details and result may each be null, while id, name, title and status are
     * not.
     */
    public @Nullable String getInput() {
        return input;
    }

    public @Nullable String getOutput() {
        return output;
    }

    public @Nullable String getDetails() {
        return details;
    }

    public @NotNull RunStatus getStatus() {
        return status;
    }

    public @Nullable String getResult() {
        return result;
    }
}
