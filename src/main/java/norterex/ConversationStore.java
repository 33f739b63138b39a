package norterex;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.json.simple.JSONValue;

/**
 * The records of an Agent conversation in its storage directory: {@code conversation.json} describes the
 * conversation, {@code runs/<run id>.json} each run, and {@code runs/<run id>.jsonl} holds the output lines of a run.
 */
final class ConversationStore {
    private static final RelativePath CONVERSATION = RelativePath.of("conversation.json");
    private static final RelativePath RUNS = RelativePath.of("runs");

    private ConversationStore() {
    }

    /** Writes the conversation and run records of a run. */
    static void writeRun(@NotNull AgentFileSystem fs, @NotNull AgentRunRecord run) throws IOException {
        AgentStorageLock.runExclusive(fs, () -> {
            fs.ensureRoot();
            fs.subRoot(RUNS).ensureRoot();
            Map<String, Object> conversation = new LinkedHashMap<>();
            conversation.put("conversationId", run.getConversationId());
            conversation.put("agent", run.getAgent().getId());
            if (run.getContext() instanceof ConversationContext context) {
                conversation.put("repositoryPath", context.getRepository().getPath().toString());
                conversation.put("branch", context.getBranch().getName());
            }
            conversation.put("title", run.getTitle());
            conversation.put("lastPrompt", run.getPrompt());
            conversation.put("model", run.getOptions().getModel());
            conversation.put("status", run.getStatus().name());
            conversation.put("lastError", run.getErrorText());
            conversation.put("updatedAt", Math.max(run.getStartTime(), run.getEndTime()));
            fs.replaceText(CONVERSATION, JSONValue.toJSONString(conversation), StandardCharsets.UTF_8);

            Map<String, Object> record = new LinkedHashMap<>();
            record.put("runId", run.getRunId().toString());
            record.put("turn", run.getKind());
            record.put("prompt", run.getPrompt());
            record.put("model", run.getOptions().getModel());
            record.put("reasoningEffort", run.getOptions().getReasoningEffort());
            record.put("agentType", run.getAgent().getId());
            record.put("workingDirectory", run.getContext().getWorktreePath().toString());
            record.put("sessionId", run.getSessionId());
            record.put("status", run.getStatus().name());
            record.put("startedAt", run.getStartTime());
            record.put("finishedAt", run.getEndTime());
            record.put("exitCode", run.getExitCode());
            record.put("errorMessage", run.getErrorText());
            record.put("result", run.getResult());
            fs.replaceText(runFile(run, ".json"), JSONValue.toJSONString(record), StandardCharsets.UTF_8);
        });
    }

    /** Appends one output line of a run. */
    static void appendLine(@NotNull AgentFileSystem fs, @NotNull AgentRunRecord run, @NotNull OutputLine line) throws IOException {
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("sequence", line.sequence());
        entry.put("stream", line.stream().name());
        entry.put("text", line.text());
        entry.put("timestamp", line.timestamp());
        AgentStorageLock.runExclusive(fs, () -> {
            fs.subRoot(RUNS).ensureRoot();
            RelativePath file = runFile(run, ".jsonl");
            String text = JSONValue.toJSONString(entry) + "\n";
            if (fs.exists(file)) {
                fs.appendText(file, text, StandardCharsets.UTF_8);
            } else {
                fs.createText(file, text, StandardCharsets.UTF_8);
            }
        });
    }

    private static @NotNull RelativePath runFile(@NotNull AgentRunRecord run, @NotNull String extension) {
        return RelativePath.of(RUNS.getPath() + "/" + run.getRunId() + extension);
    }
}
