/*
 * An agent's answer text with its item id; both getters return the record's components.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public record AssistantText(@NotNull String id, @NotNull String text) implements ItemContent {
    @Override
    public @NotNull String getId() {
        return id;
    }

    public @NotNull String getText() {
        return text;
    }
}
