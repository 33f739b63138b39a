package norterex;

import org.jetbrains.annotations.NotNull;

/** What one transcript item shows: assistant text, a tool use or a command. */
public sealed interface ItemContent permits AssistantText, ToolUse, CommandItem {
    @NotNull String getId();
}
