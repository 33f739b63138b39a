package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A pending (not yet sent) prompt of an agent with its model settings. */
public record ConversationMeta(@NotNull String prompt, @NotNull String agentId, @NotNull EditRequest options) {
}
