/*
 * Reads and writes the JSON files of Agent storage through AgentFileSystem. Each conversation
 * directory holds its summary, per-run records, run output lines, a pending prompt and steering
 * messages. Each agent's prompt store holds a pending compose prompt and a prompt history.
 * writeRun and appendLine do their file work inside AgentStorageLock.runExclusive. Readers are
 * lenient: a missing file or a value of the wrong JSON type yields null, an empty list or 0. The
 * exception is AgentRunStatus.valueOf and ProcessStream.valueOf, which throw when a stored name is
 * missing or unknown. Every file is rewritten whole except run output, which grows one line at a
 * time.
 */
package norterex;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.simple.JSONValue;

/**
 * The records of an Agent conversation in its storage directory: {@code conversation.json} describes the
 * conversation, {@code runs/<run id>.json} each run, and {@code runs/<run id>.jsonl} holds the output lines of a run.
 */
final class ConversationStore {
    /**
     * File names relative to an AgentFileSystem root: the summary, the run directory, the pending
     * prompt, the steering messages and the per-agent prompt history.
     */
    private static final RelativePath CONVERSATION = RelativePath.of("conversation.json");
    private static final RelativePath RUNS = RelativePath.of("runs");
    private static final RelativePath PROMPT = RelativePath.of("prompt.json");
    private static final RelativePath MESSAGES = RelativePath.of("messages.json");
    private static final RelativePath HISTORY = RelativePath.of("history.json");
    /** How many output lines of an earlier run a conversation shows. */
    private static final int PAGE_LINES = 1000;

    /**
     * Only static members; never instantiated.
     */
    private ConversationStore() {
    }

    /** Writes the conversation and run records of a run. */
    static void writeRun(@NotNull AgentFileSystem fs, @NotNull AgentRunRecord run) throws IOException {
        // The summary is read, rebuilt and replaced under one exclusive lock, so two writers of
        // the same store cannot interleave between reading createdAt and replacing the file.
        AgentStorageLock.runExclusive(fs, () -> {
            fs.ensureRoot();
            fs.subRoot(RUNS).ensureRoot();
            // The earlier summary is consulted only to keep its createdAt; every other key is
            // rebuilt from this run.
            Map<?, ?> previous = readJson(fs, CONVERSATION);
            Map<String, Object> conversation = new LinkedHashMap<>();
            conversation.put("conversationId", run.getConversationId());
            // json-simple parses whole numbers as Long, so a stored createdAt survives. Example: a
            // first run at 1000 writes 1000, and a later run at 5000 keeps 1000.
            conversation.put("createdAt", previous != null && previous.get("createdAt") instanceof Long created ? created : run.getStartTime());
            conversation.put("agent", run.getAgent().getId());
            // Repository path, branch and targets are written only for conversation contexts.
            // Because the map is built anew, a run with another context type drops these keys from
            // the file.
            if (run.getContext() instanceof ConversationContext context) {
                conversation.put("repositoryPath", context.getRepository().getPath().toString());
                conversation.put("branch", context.getBranch().getName());
                conversation.put("targetCommits", context.getTargets().stream().map(CommitId::toHexString).toList());
            }
            conversation.put("title", run.getTitle());
            conversation.put("lastPrompt", run.getPrompt());
            conversation.put("model", run.getOptions().getModel());
            conversation.put("status", run.getStatus().name());
            conversation.put("lastError", run.getErrorText());
            // The later of start and end; for example a start of 5000 with an end of 0 gives 5000.
            conversation.put("updatedAt", Math.max(run.getStartTime(), run.getEndTime()));
            fs.replaceText(CONVERSATION, JSONValue.toJSONString(conversation), StandardCharsets.UTF_8);

            // Each run gets its own record file named after its run id, so rewriting a run
            // replaces only that run's record.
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
        // The entry is built before taking the lock; only the file work runs exclusively.
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("sequence", line.sequence());
        entry.put("stream", line.stream().name());
        entry.put("text", line.text());
        entry.put("timestamp", line.timestamp());
        AgentStorageLock.runExclusive(fs, () -> {
            fs.subRoot(RUNS).ensureRoot();
            RelativePath file = runFile(run, ".jsonl");
            // One JSON object per newline-terminated line, the layout loadRunLines splits on.
            String text = JSONValue.toJSONString(entry) + "\n";
            // The first line of a run creates the file; later lines append to it.
            if (fs.exists(file)) {
                fs.appendText(file, text, StandardCharsets.UTF_8);
            } else {
                fs.createText(file, text, StandardCharsets.UTF_8);
            }
        });
    }

    /** Reads the conversation summary; {@code null} when there is none or its agent is unknown. */
    static @Nullable AgentRecord loadAgent(@NotNull AgentFileSystem fs, @NotNull AgentLookup agents) throws IOException {
        Map<?, ?> json = readJson(fs, CONVERSATION);
        // A missing summary or an agent id the lookup does not find gives null, so conversations
        // of unknown agents are not listed.
        if (json == null || agents.findById(text(json, "agent")) == null) {
            return null;
        }
        String repositoryPath = text(json, "repositoryPath");
        // A missing updatedAt reads as 0, and createdAt falls back to updatedAt when it is not a
        // Long.
        long updatedAt = number(json, "updatedAt");
        return new AgentRecord(Check.notNull(text(json, "conversationId")), repositoryPath != null ? Path.of(repositoryPath) : null,
                               text(json, "title"), json.get("createdAt") instanceof Long created ? created : updatedAt, updatedAt,
                               Check.notNull(text(json, "agent")), text(json, "model"), text(json, "branch"), text(json, "lastPrompt"),
                               AgentRunStatus.valueOf(text(json, "status")), text(json, "lastError"));
    }

    /** Reads the conversation summary and its runs, oldest first; runs of unknown agents are left out. */
    static @Nullable ConversationRecord loadConversation(@NotNull AgentFileSystem fs, @NotNull AgentLookup agents) throws IOException {
        AgentRecord agent = loadAgent(fs, agents);
        if (agent == null) {
            return null;
        }
        List<RunRecord> runs = new ArrayList<>();
        // The runs directory exists only after a first writeRun; without it the conversation has
        // no runs.
        if (fs.isDirectory(RUNS)) {
            for (RelativePath file : fs.list(RUNS)) {
                // ".jsonl" output files do not end in ".json", so only run records are parsed
                // here.
                Map<?, ?> json = file.getName().endsWith(".json") ? readJson(fs, file) : null;
                Identified agentType = json != null ? agents.findById(text(json, "agentType")) : null;
                // Files that are not JSON objects or name an unknown agent type are skipped.
                if (agentType == null) {
                    continue;
                }
                String workingDirectory = text(json, "workingDirectory");
                // A missing startedAt reads as 0 and sorts first; exitCode is kept only when
                // stored as a whole number.
                runs.add(new RunRecord(Check.notNull(text(json, "runId")), Check.notNull(text(json, "prompt")), text(json, "model"),
                                       number(json, "startedAt"), workingDirectory != null ? Path.of(workingDirectory) : null, agentType,
                                       null, number(json, "finishedAt"), null, text(json, "sessionId"), null,
                                       AgentRunStatus.valueOf(text(json, "status")),
                                       json.get("exitCode") instanceof Long exitCode ? exitCode.intValue() : null,
                                       text(json, "errorMessage"), List.of(), text(json, "reasoningEffort")));
            }
        }
        // Directory listing order is not relied on; List.sort is stable, so runs with equal start
        // times keep their listing order.
        runs.sort(Comparator.comparingLong(RunRecord::startedAt));
        return new ConversationRecord(agent, List.copyOf(runs));
    }

    /** Reads the commits the conversation's next run starts from (as its last run left them); empty when none are stored. */
    static @NotNull List<CommitId> loadTargets(@NotNull AgentFileSystem fs) throws IOException {
        Map<?, ?> json = readJson(fs, CONVERSATION);
        List<CommitId> targets = new ArrayList<>();
        // Only string items are parsed. A string that CommitLabels.forHash returns null for is
        // skipped, and the rest of the list is kept.
        if (json != null && json.get("targetCommits") instanceof List<?> list) {
            for (Object hex : list) {
                CommitLabels format = hex instanceof String text ? CommitLabels.forHash(text) : null;
                if (format != null) {
                    targets.add(format.parseId((String) hex));
                }
            }
        }
        return List.copyOf(targets);
    }

    /** Reads all output lines of a run. */
    static @NotNull List<OutputLine> loadRunLines(@NotNull AgentFileSystem fs, @NotNull RunRecord run) throws IOException {
        // Same path as runFile, built from a RunRecord's id instead of a live run.
        RelativePath file = RelativePath.of(RUNS.getPath() + "/" + run.runId() + ".jsonl");
        if (!fs.exists(file)) {
            return List.of();
        }
        List<OutputLine> lines = new ArrayList<>();
        // split drops trailing empty strings, and lines that do not parse to a JSON object are
        // skipped.
        for (String entry : fs.readText(file, StandardCharsets.UTF_8).split("\n")) {
            if (JSONValue.parse(entry) instanceof Map<?, ?> json) {
                // A missing sequence or timestamp reads as 0.
                lines.add(new OutputLine(number(json, "sequence"), ProcessStream.valueOf(text(json, "stream")),
                                         Check.notNull(text(json, "text")), number(json, "timestamp")));
            }
        }
        return lines;
    }

    /** Reads the last output lines of an earlier run. */
    static @NotNull RunPage loadRunPage(@NotNull AgentFileSystem fs, @NotNull RunRecord run) throws IOException {
        List<OutputLine> lines = loadRunLines(fs, run);
        // Example: 1500 lines keep the last 1000 (indexes 500 to 1499), flagged as truncated. The
        // copy stops the page from holding a view onto the full list.
        return lines.size() > PAGE_LINES
               ? new RunPage(List.copyOf(lines.subList(lines.size() - PAGE_LINES, lines.size())), true)
               : new RunPage(lines, false);
    }

    /** The pending prompt for the agent: the stored one if it is the agent's, else an empty prompt with the agent's default settings. */
    static @NotNull ConversationMeta resolve(@Nullable ConversationMeta meta, @NotNull Identified agent, @NotNull AgentConfig2 config) {
        // A stored prompt belonging to another agent is discarded in favour of an empty prompt
        // with the default preset's settings.
        return meta != null && meta.agentId().equals(agent.getId())
               ? meta
               : new ConversationMeta("", agent.getId(), config.getDefaultPreset().getSettings());
    }

    /** Reads the pending compose prompt of an agent ({@code _prompts-<agent>/prompt.json}). */
    static @Nullable ConversationMeta readComposeMeta(@Nullable Path root, @NotNull String agentId) throws IOException {
        // A null root reads nothing and gives null.
        return root != null ? readMeta(AgentPaths.openPromptStore(root, agentId)) : null;
    }

    /** Stores the pending compose prompt of an agent, or removes it for {@code null}. */
    static void writeComposeMeta(@Nullable Path root, @NotNull String agentId, @Nullable ConversationMeta meta) throws IOException {
        if (root != null) {
            writeMeta(AgentPaths.openPromptStore(root, agentId), meta);
        }
    }

    /** Reads the pending prompt of a conversation. */
    static @Nullable ConversationMeta readFormMeta(@Nullable Path root, @NotNull String conversationId) throws IOException {
        return root != null ? readMeta(AgentPaths.openSubStore(root, conversationId)) : null;
    }

    /** Reads the messages sent to the runs of a conversation while they ran, latest first. */
    static @NotNull List<String> readQueue(@Nullable Path root, @NotNull String conversationId) throws IOException {
        // The list is latest first because appendSteering inserts at the front.
        return root != null ? readList(AgentPaths.openSubStore(root, conversationId), MESSAGES) : List.of();
    }

    /** Stores the pending prompt in a storage directory, or removes it for {@code null}. */
    static boolean writeMeta(@NotNull AgentFileSystem fs, @Nullable ConversationMeta meta) throws IOException {
        // Null removes prompt.json if present; every path returns true.
        if (meta == null) {
            if (fs.exists(PROMPT)) {
                fs.delete(PROMPT);
            }
            return true;
        }
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("prompt", meta.prompt());
        json.put("agent", meta.agentId());
        json.put("model", meta.options().model());
        json.put("reasoningEffort", meta.options().reasoningEffort());
        json.put("serviceTier", meta.options().serviceTier());
        json.put("contextWindow", meta.options().contextWindow());
        // The root is created first so the first stored prompt can be written.
        fs.ensureRoot();
        fs.replaceText(PROMPT, JSONValue.toJSONString(json), StandardCharsets.UTF_8);
        return true;
    }

    /** Adds a message sent to a running turn. */
    static void appendSteering(@NotNull AgentFileSystem fs, @NotNull String message) throws IOException {
        // The read list is copied because Stream.toList is unmodifiable; addFirst puts the newest
        // message at index 0.
        List<String> messages = new ArrayList<>(readList(fs, MESSAGES));
        messages.addFirst(message);
        fs.ensureRoot();
        fs.replaceText(MESSAGES, JSONValue.toJSONString(messages), StandardCharsets.UTF_8);
    }

    /** Reads the prompts launched with an agent, latest first. */
    static @NotNull List<String> readPromptHistory(@Nullable Path root, @NotNull String agentId) throws IOException {
        return root != null ? readList(AgentPaths.openPromptStore(root, agentId), HISTORY) : List.of();
    }

    /** The prompt history with a launched prompt put first. */
    static @NotNull List<String> applyOverride(@NotNull List<String> history, @NotNull OverrideRequest launched) {
        List<String> result = new ArrayList<>(history);
        // remove drops the first equal entry before re-inserting it in front, then the list is cut
        // to maxQueuedPrompts. Example: [a, b, c], launching b with a limit of 2, gives [b, a, c]
        // and then [b, a].
        result.remove(launched.text());
        result.addFirst(launched.text());
        return List.copyOf(result.subList(0, Math.min(result.size(), AgentSessionStore.maxQueuedPrompts())));
    }

    /** Puts a launched prompt first in the stored prompt history of an agent. */
    static void storeLaunchedOverride(@NotNull Path root, @NotNull String agentId, @NotNull OverrideRequest launched) throws IOException {
        AgentFileSystem fs = AgentPaths.openPromptStore(root, agentId);
        fs.ensureRoot();
        fs.replaceText(HISTORY, JSONValue.toJSONString(applyOverride(readList(fs, HISTORY), launched)), StandardCharsets.UTF_8);
    }

    private static @Nullable ConversationMeta readMeta(@NotNull AgentFileSystem fs) throws IOException {
        Map<?, ?> json = readJson(fs, PROMPT);
        // Prompt and agent must both be strings; the model settings may each be null.
        if (json == null || text(json, "prompt") == null || text(json, "agent") == null) {
            return null;
        }
        return new ConversationMeta(Check.notNull(text(json, "prompt")), Check.notNull(text(json, "agent")),
                                    new EditRequest(text(json, "model"), text(json, "reasoningEffort"), text(json, "serviceTier"),
                                                    json.get("contextWindow") instanceof Long window ? window.intValue() : null));
    }

    private static @NotNull List<String> readList(@NotNull AgentFileSystem fs, @NotNull RelativePath file) throws IOException {
        // A missing file or non-array content gives an empty list; non-string items are dropped.
        return fs.exists(file) && JSONValue.parse(fs.readText(file, StandardCharsets.UTF_8)) instanceof List<?> list
               ? list.stream().filter(String.class::isInstance).map(String.class::cast).toList()
               : List.of();
    }

    private static @Nullable Map<?, ?> readJson(@NotNull AgentFileSystem fs, @NotNull RelativePath file) throws IOException {
        // Content whose top level is not a JSON object is treated like a missing file.
        return fs.exists(file) && JSONValue.parse(fs.readText(file, StandardCharsets.UTF_8)) instanceof Map<?, ?> json ? json : null;
    }

    private static @Nullable String text(@NotNull Map<?, ?> json, @NotNull String key) {
        // Any non-string value, including a number, reads as null.
        return json.get(key) instanceof String value ? value : null;
    }

    private static long number(@NotNull Map<?, ?> json, @NotNull String key) {
        // Missing or non-numeric values read as 0; a stored 2.9 reads as 2.
        return json.get(key) instanceof Number value ? value.longValue() : 0L;
    }

    private static @NotNull RelativePath runFile(@NotNull AgentRunRecord run, @NotNull String extension) {
        // The file name is the run id followed by the extension, so a run's record and its output
        // sit side by side under runs.
        return RelativePath.of(RUNS.getPath() + "/" + run.getRunId() + extension);
    }
}
