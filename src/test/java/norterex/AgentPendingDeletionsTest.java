/*
 * Finishes a conversation deletion that a crash left half done. The test writes conversation.json
 * into the conversation's sub-store, then moves the conversation to its pending-deletion folder
 * with a serialized DeletionMarker, as a deletion would before stopping. AgentPendingDeletions,
 * given an inline executor, then runs schedulePendingDeletions on the repository, and the test
 * checks that neither the pending folder nor the conversation folder remains.
 */
package norterex;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A conversation deletion that a crash left pending is finished when the repository is opened again. */
class AgentPendingDeletionsTest {
    @TempDir
    Path temp;

    @Test
    void deletionLeftPendingByACrashIsFinishedOnTheNextStart() throws Exception {
        Path work = GitFixture.init(temp, "repo");
        GitFixture.commit(work, "first", "a.txt", "a\n");
        Path commonRoot = work.resolve(".git");
        String conversationId = UuidCodec.uuidToString(UUID.randomUUID());
        AgentStorage storage = new AgentStorage();
        AgentFileSystem fs = AgentPaths.openSubStore(commonRoot, conversationId);
        // The file is written inside an update handle, which the try block closes before the
        // deletion begins.
        try (UpdateHandle ignored = storage.beginUpdate(fs)) {
            Files.writeString(fs.resolvePath(RelativePath.of("conversation.json")), "{}");
        }
        DeletionRequest request = new DeletionRequest(null, conversationId, CodexAgent.INSTANCE,
                                                      BranchRef2.of("refs/heads/agent/" + conversationId.substring(0, 16)), false, List.of());
        // the deletion was requested, then the program stopped before it ran
        assertTrue(storage.moveToPendingDeletion(commonRoot, conversationId,
                                                 DeletionMarker.fromRequest(request, fs.getRoot()).serialize()));
        Path pending = AgentPaths.deletingConversationPath(commonRoot, conversationId);
        assertTrue(Files.isDirectory(pending));

        AgentSessionStore agents = new AgentSessionStore(AgentLookup.map(CodexAgent.INSTANCE), CodexAgent.INSTANCE, new AgentEnvironment(), temp);
        // With Runnable::run as executor the deletion ends before schedulePendingDeletions
        // returns, so the checks that follow need no waiting.
        AgentPendingDeletions deletions = new AgentPendingDeletions(Runnable::run, (key, id) -> { }, agents, AgentRunRegistry.createDefault(),
                                                                    new AgentRunStore(CodexAgent.INSTANCE), storage, new ProcessAgentRunner());
        deletions.schedulePendingDeletions(ConversationRef.rootFor(work, FileSystemAccess.create(temp, null), OpenMode2.DEFAULT));

        assertFalse(Files.exists(pending), "the pending deletion is finished");
        assertFalse(Files.exists(AgentPaths.conversationPath(commonRoot, conversationId)));
    }
}
