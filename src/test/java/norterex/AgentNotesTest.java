/*
 * Checks the round trip of an Agent run's note through AgentNotes. failedRun creates a real
 * conversation on a fixture repository and a FAILED AgentRunRecord; buildNote turns it into note
 * attributes, and entryOf wraps those attributes as a workflow entry on the run's first target
 * commit for readSession. The first test reads the session fields back; the second shows that a
 * note of an agent the lookup does not know yields null, while a note with a missing or malformed
 * attribute fails with an IOException naming it.
 */
package norterex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The note an Agent run leaves on its target commits, and how the session is read back from it. */
class AgentNotesTest {
    @TempDir
    Path temp;

    /**
     * An agent whose id is "codex"; AgentLookup.map(codex) makes it the only agent readSession can
     * resolve.
     */
    private final Identified codex = () -> "codex";

    @Test
    void runNoteIsReadBackIntoItsSession() throws Exception {
        AgentRunRecord run = failedRun();
        // The function given to buildNote throws, so the test proves the note of a failed run is
        // built without it and takes the run's error text.
        WorkflowAttributes note = WorkflowAttributes.parse(AgentNotes.buildNote(run, agent -> {
            throw new AssertionError("a failed run's note takes its error text");
        }).toText());
        assertEquals("the agent crashed", note.getMessage());

        SessionRequest session = AgentNotes.readSession(entryOf(run, note), AgentLookup.map(codex));
        assertEquals("thread-1", session.getAgentSessionId());
        assertEquals(run.getConversationId(), session.getSessionId());
        assertEquals(codex, session.getAgent());
        assertEquals(run.getBranch().getName(), session.getBranch());
        assertTrue(session.isManagedWorktree());
        assertEquals(run.getTargetCommits(), session.getTargetCommits());
    }

    @Test
    void notesOfUnknownAgentsAreSkippedAndBrokenNotesRejected() throws Exception {
        AgentRunRecord run = failedRun();
        WorkflowAttributes note = AgentNotes.buildNote(run, agent -> null);
        // The lookup knows only "claude", so the codex note is skipped with null rather than
        // rejected.
        assertNull(AgentNotes.readSession(entryOf(run, note), AgentLookup.map(() -> "claude")));

        // Each case alters one attribute of the valid note; setting a value to null makes
        // readSession report it as missing, and "1234" is not accepted as a commit id.
        assertEquals("Missing agent-conversation-id", assertThrows(IOException.class, () ->
            AgentNotes.readSession(entryOf(run, note.with("agent-conversation-id", null)), AgentLookup.map(codex))).getMessage());
        assertEquals("Invalid agent-managed-worktree: yes", assertThrows(IOException.class, () ->
            AgentNotes.readSession(entryOf(run, note.with("agent-managed-worktree", "yes")), AgentLookup.map(codex))).getMessage());
        assertEquals("Invalid target commit: 1234", assertThrows(IOException.class, () ->
            AgentNotes.readSession(entryOf(run, note.with("agent-target-commits", "1234")), AgentLookup.map(codex))).getMessage());
    }

    private AgentRunRecord failedRun() throws Exception {
        Path work = GitFixture.init(temp, "repo");
        GitFixture.commit(work, "first", "a.txt", "a\n");
        ConversationRef repository = ConversationRef.rootFor(work, FileSystemAccess.create(temp, null), OpenMode2.DEFAULT);
        ConversationContext context = AgentSessionFactory.createConversation(codex, repository, List.of(repository.getHeadCommit()),
                                                                             repository.getBranch(), true, true).getContext();
        // The record carries "thread-1" as the agent session id, FAILED status and "the agent
        // crashed" as its error, which the first test expects back from the note.
        return new AgentRunRecord(UUID.randomUUID(), context, List.of("codex"), "fix it", new EditRequest(null, null, null, null), "thread-1", 1,
                                  new Transcript(context.getConversationId(), List.of(), false), AgentRunStatus.FAILED, List.of(),
                                  "the agent crashed", 1, null, 1L, 2L, true);
    }

    private static WorkflowEntry entryOf(AgentRunRecord run, WorkflowAttributes note) {
        // The note is filed under the Agent definition at the ref parsed from the conversation id,
        // on the run's first target commit, as readSession expects of a stored note.
        NoteDefinition definition = new NoteDefinition("Agent", AgentNotes.parseAgentRef(run.getConversationId()), null, null);
        return new WorkflowEntry(new WorkflowScope(definition, run.getTargetCommits().getFirst(), null, note, null), "agent",
                                 UUID.randomUUID(), WorkflowState.ACTIVE, false, 0, null);
    }
}
