package norterex;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/** A conversation's runs as its output view shows them, oldest first; {@code hasOlderRuns} when earlier runs were left out. */
record RunTranscript(@NotNull String id, @NotNull List<ConversationRun> runs, boolean hasOlderRuns) {
    /**
     * The program's transcript (a list of items without run boundaries) as one run: answers become model output,
     * commands and tools calls, file changes activities; the run is running while an item is.
     */
    static @NotNull RunTranscript of(@NotNull Transcript transcript) {
        List<TranscriptEntry> entries = new ArrayList<>();
        boolean running = false;
        for (ConversationItem item : transcript.items()) {
            ContentItem content = (ContentItem) item;
            long id = entries.size();
            switch (content.getContent()) {
                case AssistantText answer -> entries.add(entry(id, EntryKind.MODEL_OUTPUT, new AssistantPayload(answer.getText()), answer.getText()));
                case ToolUse tool -> {
                    running |= tool.getStatus() == RunStatus.IN_PROGRESS;
                    entries.add(entry(id, EntryKind.TOOL_CALL, new ToolCallPayload(tool.getName(), AgentType.TOOL, tool.getTitle(),
                        tool.getInput() != null ? tool.getInput() : "", null, tool.getStatus(), false), tool.getOutput()));
                }
                case CommandItem command when command.getKind() == CommandKind.FILE_CHANGE -> {
                    running |= command.getStatus() == RunStatus.IN_PROGRESS;
                    entries.add(entry(id, EntryKind.ACTIVITY, new ActivityPayload(ItemKind.FILE_CHANGE, "File Change", command.getCommand(),
                        command.getStatus()), command.getOutput() != null ? command.getOutput() : command.getCommand()));
                }
                case CommandItem command -> {
                    running |= command.getStatus() == RunStatus.IN_PROGRESS;
                    entries.add(entry(id, EntryKind.TOOL_CALL, new ToolCallPayload(command.getCommand(), AgentType.COMMAND, command.getCommand(),
                        command.getCommand(), null, command.getStatus(), false), command.getOutput()));
                }
            }
            running |= content.getPhase() != ProgressPhase.COMPLETED && content.getContent() instanceof AssistantText;
        }
        ConversationRun run = new ConversationRun(1, null, running ? AgentRunStatus.RUNNING : AgentRunStatus.COMPLETED, entries, false, 0,
                                                  null, null, null, new RunLaunchConfig(null, null, Map.of(), Map.of()), null, List.of(),
                                                  null, null, null);
        return new RunTranscript(transcript.id(), List.of(run), transcript.truncated());
    }

    private static @NotNull TranscriptEntry entry(long id, @NotNull EntryKind kind, @NotNull AgentEvent payload, String text) {
        List<OutputLine> lines = text == null ? List.of()
            : text.lines().map(line -> new OutputLine(id, ProcessStream.STDOUT, line, 0)).toList();
        return new TranscriptEntry(id, kind, payload, lines, RelativeOrder.NONE, false);
    }
}
