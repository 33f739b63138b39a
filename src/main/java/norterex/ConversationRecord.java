package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/** A stored Agent conversation: its summary and its runs, oldest first. */
record ConversationRecord(@NotNull AgentRecord agent, @NotNull List<RunRecord> runs) {
}
