/*
 * Converts agent run records into workflow note attributes and entries, and turns such notes back
 * into session requests. buildNote writes a fixed set of "agent-*" attributes plus a result text,
 * which comes from the backend projection, stdout, error text or a fallback. readSession reads and
 * validates those same keys, so key names and encodings (newline-joined commit hex,
 * "true"/"false") must stay matched between the two. listAgents scans refs below the agent notes
 * prefix. buildEntries and entriesOf create one workflow per target commit, sharing a UUID derived
 * from the conversation ref.
 */
package norterex;

import java.io.IOException;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.SequencedMap;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads and writes agent run metadata in workflow notes.
 */
public final class AgentNotes {

    private static final Logger log = LoggerFactory.getLogger("norterex.agent.notes");
    private static final @NotNull RelativePath agentNamespace = RelativePath.of("norterex/ai/agent");
    /**
     * The trailing slash means only refs strictly below the namespace match, so the namespace ref
     * itself and siblings such as "norterex/ai/agentX" are skipped.
     */
    private static final @NotNull String notesRefPrefix = "refs/" + "notes/" + agentNamespace.getPath() + "/";

    public static @NotNull NotesConfig listAgents(@NotNull RefDatabase refDatabase) throws StorageException {
        SequencedMap<RelativePath, NoteDefinition> entries = new LinkedHashMap<>();
        // Refs are sorted by name before insertion, so the linked map's order is alphabetical by
        // full ref name.
        for (BranchRef2 ref : refDatabase.readAll().refs.stream().map(r -> BranchRef2.of(r.getName()))
                .sorted(Comparator.comparing(BranchRef2::getName))
                .toList()) {
            if (!ref.getName().startsWith(notesRefPrefix)) {
                continue;
            }
            // Only "refs/notes/" is stripped, so the key keeps the namespace:
            // "refs/notes/norterex/ai/agent/abc" becomes "norterex/ai/agent/abc"; putIfAbsent
            // keeps the first definition when two refs give the same path.
            RelativePath conversationRef = RelativePath.of(ref.getName().substring("refs/notes/".length()));
            entries.putIfAbsent(conversationRef, new NoteDefinition("Agent", conversationRef, null, null));
        }
        return NotesConfig.of(entries);
    }

    public static @NotNull RelativePath parseAgentRef(@NotNull String input) {
        return agentNamespace.resolve(input);
    }

    /**
     * Builds the workflow note attributes describing one agent run snapshot.
     */
    public static @NotNull WorkflowAttributes buildNote(
            @NotNull AgentRunRecord snapshot,
            @NotNull EventMapper protocolMapper
    ) {
        // The result text becomes the note body; the session id is written only when the snapshot
        // has a session, and the worktree flag is written as "true"/"false", the only forms
        // parseBoolean accepts.
        return WorkflowAttributes.of(describeResult(snapshot, protocolMapper))
                .withType("Agent")
                .with("agent-session-id", snapshot.hasSession() ? snapshot.getSessionId() : null)
                .with("agent-conversation-id", snapshot.getConversationId())
                .with("agent-type", snapshot.getAgent().getId())
                .with("agent-execution-branch", snapshot.getBranch().getName())
                .with("agent-managed-worktree", String.valueOf(snapshot.isManagedWorktree()))
                .with("agent-target-commits", joinLines(snapshot.getTargetCommits()));
    }

    /**
     * Reconstructs the agent session from one workflow note.
     */
    public static @Nullable SessionRequest readSession(
            @NotNull WorkflowEntry entry,
            @NotNull AgentLookup agentLookup
    ) throws IOException {
        WorkflowAttributes attributes = entry.getScope().getAttributes();
        // agent-type is read with findValue, so an absent key passes null to the lookup, while an
        // empty value throws.
        String agentId = findValue(attributes, "agent-type");
        Identified agent = agentLookup.findById(agentId);
        // An unknown backend is logged and yields null instead of an exception, unlike a missing
        // required attribute, which throws IOException.
        if (agent == null) {
            log.warn("Unknown agent backend '" + agentId + "'.");
            return null;
        }
        return new SessionRequest(
                findValue(attributes, "agent-session-id"),
                requireValue(attributes, "agent-conversation-id"),
                agent,
                requireValue(attributes, "agent-execution-branch"),
                parseBoolean(requireValue(attributes, "agent-managed-worktree"), "agent-managed-worktree"),
                parseTargetCommits(requireValue(attributes, "agent-target-commits"))
        );
    }

    /**
     * Builds the agent workflow entries for a conversation ref and commit list.
     */
    public static @NotNull List buildEntries(
            @NotNull String agentRef,
            @NotNull List targetCommits
    ) {
        // The same ref string supplies both the resolved path and the workflow UUID, so it must be
        // parseable by UuidCodec.
        return toEntries(parseAgentRef(agentRef), targetCommits, agentUuid(agentRef));
    }

    /**
     * Maps one agent run to agent workflow entries using its conversation ref.
     */
    static @NotNull List entriesOf(@NotNull AgentRunRecord run) {
        return toEntries(parseAgentRef(run.getConversationId()), run.getTargetCommits(), agentUuid(run.getConversationId()));
    }

    /**
     * The workflow id of the notes of a conversation (given by its id), as the work tree's started workflows hold it.
     */
    static @NotNull String runSelector(@NotNull String agentRef) {
        // Returns the same UUID that buildEntries and entriesOf assign, so callers can match
        // started workflows against a conversation.
        return agentUuid(agentRef).toString();
    }

    /**
     * Derives the workflow UUID from an agent conversation ref.
     */
    private static @NotNull UUID agentUuid(@NotNull String agentRef) {
        return UuidCodec.parseUuid(agentRef);
    }

    /**
     * Creates one agent workflow entry per target commit.
     */
    private static @NotNull List toEntries(
            @NotNull RelativePath agentRef,
            @NotNull List<CommitId> targetCommits,
            @NotNull UUID workflowId
    ) {
        // Every entry shares the one workflowId and differs only by commit; an empty commit list
        // gives an empty result.
        return targetCommits.stream()
                .map(targetCommit -> WorkflowManager2.createWorkflowWithId(
                        agentRef,
                        targetCommit,
                        "agent",
                        workflowId
                ))
                .toList();
    }

    private static @NotNull String describeResult(
            @NotNull AgentRunRecord snapshot,
            @NotNull EventMapper protocolMapper
    ) {
        // A snapshot without a session records its prompt as the note text, whatever its status.
        if (!snapshot.hasSession()) {
            return normalizeNewlines(snapshot.getPrompt());
        }
        return switch (snapshot.getStatus()) {
            // Only finished states may be written; a running snapshot with a session is rejected.
            case RUNNING -> throw new IllegalStateException("Unexpected running snapshot");
            case COMPLETED -> completedText(snapshot, protocolMapper);
            case FAILED -> failureText(snapshot, "Agent failed.");
            case CANCELLED -> failureText(snapshot, "Agent cancelled.");
        };
    }

    private static @NotNull String completedText(
            @NotNull AgentRunRecord snapshot,
            @NotNull EventMapper protocolMapper
    ) {
        // The backend projection is tried first, then the last non-blank stdout line, then a fixed
        // message. For example, with output stdout "done", stderr "warn", stdout "", the backward
        // scan skips the blank line and the stderr line and returns "done".
        String backendText = resultFromBackend(snapshot.getAgent(), protocolMapper, snapshot.getOutput());
        if (backendText != null) {
            return backendText;
        }
        for (int i = snapshot.getOutput().size() - 1; i >= 0; i--) {
            OutputLine line = snapshot.getOutput().get(i);
            if (line.getStream() != ProcessStream.STDOUT) {
                continue;
            }
            String text = normalizeNewlines(line.getText());
            if (!text.isBlank()) {
                return text;
            }
        }
        return "Agent finished successfully.";
    }

    private static @NotNull String failureText(
            @NotNull AgentRunRecord snapshot,
            @NotNull String fallback
    ) {
        // Error text wins over exit code, which wins over the fallback; for example, blank error
        // text with exit code 2 gives "Agent finished with exit code 2."
        String errorText = snapshot.getErrorText();
        if (errorText != null && !errorText.isBlank()) {
            return normalizeNewlines(errorText);
        }
        if (snapshot.getExitCode() != null) {
            return "Agent finished with exit code " + snapshot.getExitCode() + ".";
        }
        return fallback;
    }

    private static @Nullable String resultFromBackend(
            @NotNull Identified agent,
            @NotNull EventMapper protocolMapper,
            @NotNull List output
    ) {
        try {
            // Mapping or loading failures of the two caught kinds return null, so completedText
            // falls back to scanning raw stdout.
            CommandLine projection = protocolMapper.map(agent).loadAgents(output);

            // Scans backwards, so the last completed AssistantText item with non-blank text wins;
            // the projection's overall result is used only when no such item exists.
            for (int i = projection.getItems().size() - 1; i >= 0; i--) {
                if (!(projection.getItems().get(i) instanceof ContentItem progress)
                        || progress.getPhase() != ProgressPhase.COMPLETED
                        || !(progress.getContent() instanceof AssistantText block)) {
                    continue;
                }
                String text = normalizeNewlines(block.getText());
                if (!text.isBlank()) {
                    return text;
                }
            }
            if (projection.getResult() == null || projection.getResult().getText() == null) {
                return null;
            }
            String text = normalizeNewlines(projection.getResult().getText());
            return text.isBlank() ? null : text;
        } catch (IOException | UnsupportedOperationException e) {
            return null;
        }
    }

    private static @NotNull String requireValue(
            @NotNull WorkflowAttributes attributes,
            @NotNull String name
    ) throws IOException {
        String value = findValue(attributes, name);
        if (value == null) {
            throw new IOException("Missing " + name);
        }
        return value;
    }

    private static @Nullable String findValue(
            @NotNull WorkflowAttributes attributes,
            @NotNull String name
    ) throws IOException {
        // Absent gives null but present-and-empty throws, so an empty value is rejected even for
        // the optional session id.
        String value = attributes.get(name);
        if (value == null) {
            return null;
        }
        if (value.isEmpty()) {
            throw new IOException("Missing " + name);
        }
        return value;
    }

    private static @NotNull String joinLines(@NotNull List<CommitId> targetCommits) {
        // An empty list joins to "", which readSession later rejects through findValue as a
        // missing agent-target-commits value.
        return targetCommits.stream()
                .map(CommitId::toHexString)
                .reduce((left, right) -> left + "\n" + right)
                .orElse("");
    }

    private static @NotNull List parseTargetCommits(@NotNull String value) throws IOException {
        // Keyed by trimmed text, so duplicates are dropped and first-seen order is kept: "a\n\n
        // a\nb" yields [a, b]; each duplicate is still parsed, because putIfAbsent evaluates its
        // argument.
        LinkedHashMap<String, CommitId> result = new LinkedHashMap<>();
        for (String line : value.split("\n")) {
            String trimmed = line.trim();
            if (trimmed.isEmpty()) {
                continue;
            }
            result.putIfAbsent(trimmed, parseTargetCommit(trimmed));
        }
        if (result.isEmpty()) {
            throw new IOException("Missing target commits");
        }
        return List.copyOf(result.values());
    }

    private static @NotNull CommitId parseTargetCommit(@NotNull String value) throws IOException {
        // The SHA-256 form is checked before SHA-1; a value matching neither throws.
        if (CommitLabels.SHA256.matches(value)) {
            return CommitLabels.SHA256.parseId(value);
        }
        if (CommitLabels.SHA1.matches(value)) {
            return CommitLabels.SHA1.parseId(value);
        }
        throw new IOException("Invalid target commit: " + value);
    }

    private static boolean parseBoolean(@NotNull String value, @NotNull String name) throws IOException {
        // Matching is exact and case-sensitive, so "TRUE" or " true" throws.
        if ("true".equals(value)) {
            return true;
        }
        if ("false".equals(value)) {
            return false;
        }
        throw new IOException("Invalid " + name + ": " + value);
    }

    /**
     * CRLF is replaced before lone CR, so "a\r\nb" becomes "a\nb" rather than "a\n\nb"; trailing
     * whitespace is then removed, which lets the isBlank checks see whitespace-only text as empty.
     */
    private static @NotNull String normalizeNewlines(@NotNull String value) {
        return value.replace("\r\n", "\n")
                .replace('\r', '\n')
                .stripTrailing();
    }
}
