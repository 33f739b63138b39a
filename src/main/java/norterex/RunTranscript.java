/*
 * Converts a transcript into runs for the output view. Items are split into one run per turn,
 * bounded by consecutive turn start indices. Each run becomes a list of entries: the prompt, if
 * any, then one entry per item by its content kind. The run counts as running while any tool or
 * command is in progress, or while any assistant answer has not reached the completed phase. The
 * transcript's truncated flag becomes hasOlderRuns.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/** A conversation's runs as its output view shows them, oldest first; {@code hasOlderRuns} when earlier runs were left out. */
record RunTranscript(@NotNull String id, @NotNull List<ConversationRun> runs, boolean hasOlderRuns) {
    /**
     * The program's transcript as runs, one a turn (all its items one run when it has no turns): a turn's prompt
     * shows first, answers become model output, commands and tools calls, file changes activities; a run is running
     * while an item of it is.
     */
    static @NotNull RunTranscript of(@NotNull Transcript transcript) {
        // With no turns, a single turn starting at 0 with an empty prompt makes all items one run,
        // and that run gets no prompt entry.
        List<Transcript.Turn> turns = transcript.turns().isEmpty() ? List.of(new Transcript.Turn(0, "")) : transcript.turns();
        List<ConversationRun> runs = new ArrayList<>();
        for (int i = 0; i < turns.size(); i++) {
            // A turn ends where the next one starts, and the last turn ends at the item count. For
            // example, with turns starting at 0 and 3 and five items, the runs hold items 0–2 and
            // 3–4.
            int end = i + 1 < turns.size() ? turns.get(i + 1).start() : transcript.items().size();
            // Run keys count from 1 in turn order.
            runs.add(run(i + 1, turns.get(i).prompt(), transcript.items().subList(turns.get(i).start(), end)));
        }
        return new RunTranscript(transcript.id(), runs, transcript.truncated());
    }

    private static @NotNull ConversationRun run(int key, @NotNull String prompt, @NotNull List<ConversationItem> items) {
        List<TranscriptEntry> entries = new ArrayList<>();
        // An empty prompt adds no entry, so entry ids then start at 0 with the first item.
        if (!prompt.isEmpty()) {
            entries.add(entry(0, EntryKind.PROMPT, Empty.INSTANCE, prompt));
        }
        boolean running = false;
        for (ConversationItem item : items) {
            // Every item is cast to ContentItem; an item of any other class throws
            // ClassCastException.
            ContentItem content = (ContentItem) item;
            // The id is the entry's position in the list, so ids run 0, 1, 2 and so on. When a
            // prompt is present it takes 0 and the first item gets 1.
            long id = entries.size();
            switch (content.getContent()) {
                case AssistantText answer -> entries.add(entry(id, EntryKind.MODEL_OUTPUT, new AssistantPayload(answer.getText()), answer.getText()));
                case ToolUse tool -> {
                    running |= tool.getStatus() == RunStatus.IN_PROGRESS;
                    entries.add(entry(id, EntryKind.TOOL_CALL, new ToolCallPayload(tool.getName(), AgentType.TOOL, tool.getTitle(),
                        tool.getInput() != null ? tool.getInput() : "", null, tool.getStatus(), false), tool.getOutput()));
                }
                // This guarded case must stay above the plain CommandItem case, or file changes
                // would be shown as tool calls.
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
            // Applies to assistant answers only; tools and commands mark the run as running
            // through their status above.
            running |= content.getPhase() != ProgressPhase.COMPLETED && content.getContent() instanceof AssistantText;
        }
        // Apart from key, status and entries, the run gets nulls, empty lists and a launch config
        // with no defaults and empty maps.
        return new ConversationRun(key, null, running ? AgentRunStatus.RUNNING : AgentRunStatus.COMPLETED, entries, false, 0,
                                   null, null, null, new RunLaunchConfig(null, null, Map.of(), Map.of()), null, List.of(),
                                   null, null, null);
    }

    private static @NotNull TranscriptEntry entry(long id, @NotNull EntryKind kind, @NotNull AgentEvent payload, String text) {
        // A null text gives no lines. Otherwise each line, split at \n, \r or \r\n, becomes a
        // stdout line carrying the entry's id.
        List<OutputLine> lines = text == null ? List.of()
            : text.lines().map(line -> new OutputLine(id, ProcessStream.STDOUT, line, 0)).toList();
        return new TranscriptEntry(id, kind, payload, lines, RelativeOrder.NONE, false);
    }
}
