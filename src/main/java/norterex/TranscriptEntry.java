package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * One entry of a run's transcript: its kind, its payload and its output lines; {@code order} tells whether output
 * before or after the lines kept was left out.
 */
record TranscriptEntry(long id, @NotNull EntryKind kind, @NotNull AgentEvent payload, @NotNull List<OutputLine> outputs,
                       @NotNull RelativeOrder order, boolean isTruncated) {
}
