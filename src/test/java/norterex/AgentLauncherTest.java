/*
 * Tests starting agent conversations. One test merges an earlier transcript with a new run and
 * expects both turns in order. The other two run one turn of the dummy agent and of a Codex stub
 * through AgentLauncher. Each run must complete, produce output, get an agent branch at HEAD with
 * a registered worktree, and store conversation.json with status COMPLETED under
 * .git/norterex/agent. The dummy test also reloads the conversation from the store. The Codex test
 * then deletes it through AgentCleanup and checks that nothing remains.
 */
package norterex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Starting an Agent conversation: its storage, its agent branch and worktree, one turn and the recorded run. */
class AgentLauncherTest {
    @TempDir
    Path temp;

    @Test
    void runJoinedToEarlierTranscriptKeepsBothTurns() {
        // The same item is used in both turns.
        ConversationItem item = new ContentItem("i1", ProgressPhase.COMPLETED, new AssistantText("i1", "done"));
        Transcript earlier = new Transcript("c", List.of(), false).withTurn("first", List.of(item));
        Transcript run = new Transcript("c", List.of(), false).withTurn("second", List.of(item));
        // Turns are numbered from 0, with the earlier transcript's turn first and the new run's
        // after it.
        assertEquals(List.of(new Transcript.Turn(0, "first"), new Transcript.Turn(1, "second")),
                     TranscriptFactory.build(earlier, run, TranscriptOptions.DEFAULT).turns());
    }

    @Test
    void dummyAgentRunsOneTurnOnItsOwnBranchAndWorktree() throws Exception {
        Path work = GitFixture.init(temp, "repo");
        GitFixture.commit(work, "first", "a.txt", "a\n");
        FileSystemAccess fileSystem = FileSystemAccess.create(temp, null);
        ConversationRef repository = ConversationRef.rootFor(work, fileSystem, OpenMode2.DEFAULT);
        AgentEnvironment settings = new AgentEnvironment();
        // Runs DummyAiHelper with a 64 MB heap and no reply delay.
        settings.get(DummyAiAgent.instance.getId()).setString("newArguments", "-Xmx64m norterex.DummyAiHelper --delay-millis 0");
        AgentConfig2 config = new AgentSessionStore(AgentLookup.map(DummyAiAgent.instance), DummyAiAgent.instance, settings, temp)
            .getAgent(DummyAiAgent.instance);
        AgentRunStore runs = new AgentRunStore(DummyAiAgent.instance);
        List<AgentEvent2> events = new CopyOnWriteArrayList<>();
        // A thread-safe list holds the events, since subscribers may be called from other threads.
        runs.subscribe(events::add);
        AgentLauncher launcher = new AgentLauncher(config, runs, new ClientEnvironmentFactory(Path.of("git"), fileSystem), true,
                                                   new ProcessAgentRunner(), DummyAiAgent.instance, DummyAiAgent.instance);

        AgentResult prepared = launcher.prepare(new RunOptions("say hello", new EditRequest(null, null, null, null), RunMode.NEW, false,
            AgentLauncher.forNewConversation(repository, List.of(repository.getHeadCommit()), repository.getBranch())));
        assertNotNull(prepared);
        // Runnable::run makes execute synchronous, so the record is final on return.
        launcher.execute(Runnable::run, prepared, true, run -> { });

        AgentRunRecord record = prepared.getRun().getRecord();
        assertEquals(AgentRunStatus.COMPLETED, record.getStatus(), record.getErrorText());
        // "hello, 9!" is the reply text this test expects from the dummy helper, both as an output
        // event and in the stored transcript.
        assertTrue(events.stream().anyMatch(event -> event.getKind() == AgentRunPhase.OUTPUT
            && event.getRun().getOutput().stream().anyMatch(line -> line.getText().contains("hello, 9!"))));
        ConversationContext context = (ConversationContext) record.getContext();
        assertTrue(AgentLaunchPlans.isAgentBranch(context.getBranch()), context.getBranch().getName());
        // The agent branch starts at the repository's HEAD commit.
        assertEquals(GitFixture.git(work, "rev-parse", "HEAD"), GitFixture.git(work, "rev-parse", context.getBranch().getName()));
        assertTrue(GitFixture.git(work, "worktree", "list", "--porcelain").contains(context.getWorktreePath().toString()));
        Path storage = context.getSharedRoot();
        assertNotNull(storage);
        // The conversation storage lives inside the repository's git directory.
        assertTrue(storage.startsWith(work.resolve(".git/norterex/agent")), storage.toString());
        assertTrue(Files.readString(storage.resolve("conversation.json")).contains("\"status\":\"COMPLETED\""));

        AgentLookup agents = AgentLookup.map(DummyAiAgent.instance);
        // Lists conversations from the git directory; exactly the new run's id is expected.
        List<AgentOverview> overviews = AgentStore.listOverviews(work.resolve(".git"), agents, CancelToken.NONE);
        assertEquals(List.of(record.getConversationId()), overviews.stream().map(AgentOverview::getId).toList());
        // The overview's summary is the prompt.
        assertEquals("say hello", overviews.getFirst().getSummary());
        Conversation stored = AgentStore.loadConversation(work.resolve(".git"), record.getConversationId(), agents, DummyAiAgent.instance, 10);
        assertNotNull(stored);
        assertEquals(AgentRunStatus.COMPLETED, stored.status());
        // The reloaded transcript must contain the assistant's reply.
        assertTrue(stored.transcript().items().stream().anyMatch(item -> item instanceof ContentItem content
            && content.getContent() instanceof AssistantText text && text.getText().contains("hello, 9!")), stored.transcript()::toString);
    }

    @Test
    void codexRunsOneTurnThroughItsAppServerOnItsOwnBranchAndWorktree() throws Exception {
        Path work = GitFixture.init(temp, "repo");
        GitFixture.commit(work, "first", "a.txt", "a\n");
        FileSystemAccess fileSystem = FileSystemAccess.create(temp, null);
        ConversationRef repository = ConversationRef.rootFor(work, fileSystem, OpenMode2.DEFAULT);
        AgentEnvironment settings = new AgentEnvironment();
        AgentEnvironment codex = settings.get(CodexAgent.INSTANCE.getId());
        codex.setString("executable", Path.of("stubs/codex/codex").toAbsolutePath().toString());
        codex.setString("arguments", "-c model=${model} app-server --stdio");
        AgentSessionStore agents = new AgentSessionStore(AgentLookup.map(CodexAgent.INSTANCE), CodexAgent.INSTANCE, settings, temp);
        AgentConfig2 config = agents.getAgent(CodexAgent.INSTANCE);
        AgentRunStore runs = new AgentRunStore(CodexAgent.INSTANCE);
        List<AgentEvent2> events = new CopyOnWriteArrayList<>();
        runs.subscribe(events::add);
        ClientEnvironmentFactory git = new ClientEnvironmentFactory(Path.of("git"), fileSystem);
        AgentLauncher launcher = new AgentLauncher(config, runs, git, true, new ProcessAgentRunner(), CodexAgent.INSTANCE, CodexAgent.INSTANCE);

        AgentResult prepared = launcher.prepare(new RunOptions("say hello", new EditRequest(null, null, null, null), RunMode.NEW, false,
            AgentLauncher.forNewConversation(repository, List.of(repository.getHeadCommit()), repository.getBranch())));
        assertNotNull(prepared);
        launcher.execute(Runnable::run, prepared, true, run -> { });

        AgentRunRecord record = prepared.getRun().getRecord();
        assertEquals(AgentRunStatus.COMPLETED, record.getStatus(), record.getErrorText());
        // The stub's output must include the prompt text.
        assertTrue(events.stream().anyMatch(event -> event.getKind() == AgentRunPhase.OUTPUT
            && event.getRun().getOutput().stream().anyMatch(line -> line.getText().contains("say hello"))), () -> record.getOutput().toString());
        assertNotNull(record.getSessionId(), "the app-server thread is the session");
        ConversationContext context = (ConversationContext) record.getContext();
        assertTrue(AgentLaunchPlans.isAgentBranch(context.getBranch()), context.getBranch().getName());
        assertEquals(GitFixture.git(work, "rev-parse", "HEAD"), GitFixture.git(work, "rev-parse", context.getBranch().getName()));
        assertTrue(GitFixture.git(work, "worktree", "list", "--porcelain").contains(context.getWorktreePath().toString()));
        Path storage = context.getSharedRoot();
        assertNotNull(storage);
        assertTrue(storage.startsWith(work.resolve(".git/norterex/agent")), storage.toString());
        assertTrue(Files.readString(storage.resolve("conversation.json")).contains("\"status\":\"COMPLETED\""));

        // Deletions run synchronously through Runnable::run, with a no-op callback.
        AgentPendingDeletions deletions = new AgentPendingDeletions(Runnable::run, (key, id) -> { }, agents, AgentRunRegistry.createDefault(), runs,
                                                                    new AgentStorage(), new ProcessAgentRunner());
        AgentCleanup cleanup = new AgentCleanup(false, runs, git, RemovalCheck.NEVER, deletions);
        DeletionRequest request = new DeletionRequest(record.getSessionId(), record.getConversationId(), CodexAgent.INSTANCE, context.getBranch(),
                                                      true, List.of(repository.getHeadCommit()));
        // plan builds the cleanup for the request and render carries it out.
        CleanupRequest deleted = cleanup.plan(repository, List.of(request)).render(false, true, Action3.NONE, CancelToken.NONE);
        assertFalse(deleted.hasFailures(), deleted.getTargets()::toString);
        // The worktree is no longer listed by git.
        assertFalse(GitFixture.git(work, "worktree", "list", "--porcelain").contains(context.getWorktreePath().toString()));
        assertFalse(Files.exists(storage), "the storage is gone");
        // No deletion marker is left for the conversation.
        assertFalse(Files.exists(AgentPaths.deletingConversationPath(work.resolve(".git"), record.getConversationId())), "nothing is left pending");
    }
}
