/*
 * Drives AgentManager end to end with the dummy agent's helper process. The first test composes a
 * prompt, launches it through an AgentRunner that forks the agent, and waits for the conversation
 * list to show a completed run. It then opens that conversation live, reads it back in a second
 * manager as if after a restart, and deletes it. The second test keeps an unsent prompt across a
 * restart and opens an unknown id. Every manager callback is queued on `ui` and run by pump on the
 * test thread, so each check sees state only between callbacks.
 */
package norterex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A conversation through the agent manager: composed, run, listed, and read back from storage after a restart. */
class AgentManagerTest {
    /**
     * JUnit makes a new folder for each test; it holds the fixture repository, the file-system
     * access root and the session store.
     */
    @TempDir
    Path temp;

    /** The UI thread of the test: callbacks queue here and run when the test pumps them. */
    private final BlockingQueue<Runnable> ui = new LinkedBlockingQueue<>();
    /**
     * Off-thread work of every manager built here; a cached pool grows as the runs need threads.
     */
    private final ExecutorService background = Executors.newCachedThreadPool();

    @AfterEach
    void stop() {
        // shutdownNow interrupts tasks still running, so no work from one test continues while
        // JUnit removes its temp folder.
        background.shutdownNow();
    }

    private ConversationRef repository;
    private ClientEnvironmentFactory git;
    private AgentSessionStore configs;
    private ConversationKey2 key;

    /**
     * Each test starts from a one-commit repository, and the dummy agent's new and resume command
     * lines both run DummyAiHelper with --delay-millis 0; the settings object changed here is the
     * one handed to the AgentSessionStore.
     */
    @BeforeEach
    void createRepository() throws Exception {
        Path work = GitFixture.init(temp, "repo");
        GitFixture.commit(work, "first", "a.txt", "a\n");
        FileSystemAccess fileSystem = FileSystemAccess.create(temp, null);
        repository = ConversationRef.rootFor(work, fileSystem, OpenMode2.DEFAULT);
        AgentEnvironment settings = new AgentEnvironment();
        AgentEnvironment dummy = settings.get(DummyAiAgent.instance.getId());
        dummy.setString("newArguments", "-Xmx64m norterex.DummyAiHelper --delay-millis 0");
        dummy.setString("resumeArguments", "-Xmx64m norterex.DummyAiHelper --delay-millis 0");
        configs = new AgentSessionStore(AgentLookup.map(DummyAiAgent.instance), DummyAiAgent.instance, settings, temp);
        git = new ClientEnvironmentFactory(Path.of("git"), fileSystem);
        // Both tests open their conversations under this key of work tree and repository
        // directory, so the list subscription and the deletion find them.
        key = new ConversationKey2(work, repository.getRepoDir());
    }

    @Test
    void dummyConversationRunsFromTheComposerAndIsReadBackAfterARestart() throws Exception {
        AgentManager manager = newManager(new AgentRunStore(DummyAiAgent.instance), configs);

        // The state comes back at once but its content arrives through queued callbacks, so the
        // test pumps until COMPOSE before giving it text.
        ConversationState compose = manager.openConversation(key, DummyAiAgent.instance);
        pump(() -> compose.getStatus().getContentState() == ContentState.COMPOSE);
        manager.applyText(compose, "say hello");
        // The runner forks the real agent; onMessage and dispatch throw, so any message or setup
        // issue reported for the run fails the test.
        AgentRunner runner = new AgentRunner() {
            @Override
            public CompletableFuture launch(ConversationState state, RunRequest request) {
                return manager.forkAgent(state, request, repository, List.of(repository.getHeadCommit()), repository.getBranch(), git,
                                         () -> true, new AgentEventSink() {
                        @Override
                        public void onStatus(AgentResult status) {
                        }

                        @Override
                        public void onMessage(String message) {
                            throw new AssertionError(message);
                        }
                    });
            }

            @Override
            public void dispatch(ConversationState state, SetupIssueReport request) {
                throw new AssertionError(request.issue());
            }
        };
        // After the handler is applied, the wait holds until the compose state is unstored, idle
        // and its prompt is empty, which is how the run leaving the composer shows here.
        manager.applyHandler(compose, runner);
        pump(() -> manager.getStored(compose) == null && !compose.getStatus().isBusy()
                   && compose.getStatus().getConversationKey().prompt().isEmpty());

        assertEquals(List.of("say hello"), Check.notNull(compose.getStatus().getAgent()).recentPrompts(), "the launched prompt is offered again");
        // Copy-on-write, so the subscriber can add lists while pump's condition reads the last
        // one.
        List<List<NewConversationSelection>> lists = new java.util.concurrent.CopyOnWriteArrayList<>();
        manager.subscribe(key, lists::add);
        pump(() -> !lists.isEmpty() && lists.getLast().stream().anyMatch(item -> item.getStatus() == AgentRunDisplayStatus.COMPLETED));
        // Only one conversation exists under this key, so the first item of the latest list is the
        // run just made.
        String conversationId = lists.getLast().getFirst().getId();
        ConversationState live = manager.findOrCreate(key, conversationId);
        pump(() -> live.getStatus().getContentState() == ContentState.LIVE && !live.getStatus().isLocked());
        assertEquals(DummyAiAgent.instance.getId(), Check.notNull(live.getStatus().getStoreMetadata()).agentId());
        assertEquals(conversationId, live.snapshot().targetId());

        // A second manager with a new run store but the same configs and repository reads the
        // conversation only from what the first one stored.
        AgentManager restarted = newManager(new AgentRunStore(DummyAiAgent.instance), configs);
        ConversationState stored = restarted.openStored(repository, conversationId, 0L, null);
        pump(() -> stored.getStatus().getContentState() == ContentState.STORED);
        ConversationView view = stored.snapshot();
        assertEquals(conversationId, view.targetId());
        assertNotNull(view.target());
        assertTrue(view.target().items().stream().anyMatch(item -> item instanceof ContentItem content
            && content.getContent() instanceof AssistantText text && text.getText().contains("hello, 9!")), view.target()::toString);
        assertNotNull(restarted.getStored(stored));

        // The state turns UNAVAILABLE by the time deleteStored returns, since the assertion
        // follows without pumping.
        restarted.deleteStored(key, conversationId);
        assertEquals(ContentState.UNAVAILABLE, stored.getStatus().getContentState());
    }

    @Test
    void unsentPromptIsKeptAcrossARestartAndAMissingConversationShowsAsGone() throws Exception {
        AgentManager manager = newManager(new AgentRunStore(DummyAiAgent.instance), configs);
        ConversationState compose = manager.openConversation(key, DummyAiAgent.instance);
        pump(() -> compose.getStatus().getContentState() == ContentState.COMPOSE);
        manager.applyText(compose, "not sent yet");
        // The first manager is disposed before the restart, so the prompt the second one shows
        // must come from storage.
        manager.dispose();

        AgentManager restarted = newManager(new AgentRunStore(DummyAiAgent.instance), configs);
        ConversationState reopened = restarted.openConversation(key, DummyAiAgent.instance);
        pump(() -> reopened.getStatus().getContentState() == ContentState.COMPOSE);
        assertEquals("not sent yet", reopened.getStatus().getConversationKey().prompt());

        // A random UUID has no stored conversation, so the state ends UNAVAILABLE and getStored
        // gives null.
        ConversationState missing = restarted.openStored(repository, UuidCodec.uuidToString(UUID.randomUUID()), 0L, null);
        pump(() -> missing.getStatus().getContentState() == ContentState.UNAVAILABLE);
        assertNull(restarted.getStored(missing));
    }

    private AgentManager newManager(AgentRunStore runs, AgentSessionStore configs) {
        // The manager's callbacks and its WorkflowExecutor both post to ui::add, so pump runs all
        // of them on the test thread.
        return new AgentManager(new AgentContext(() -> { }, background, ui::add, runs, AgentLookup.map(DummyAiAgent.instance),
                                                 new WorkflowExecutor(ui::add), DummyAiAgent.instance, configs, () -> true,
                                                 new ProcessAgentRunner(), DummyAiAgent.instance));
    }

    /** Runs the queued UI callbacks until the condition holds. */
    private void pump(BooleanSupplier condition) throws InterruptedException {
        // One 30-second deadline covers the whole wait; each poll waits at most the time left, and
        // at least 1 ms, so with 200 ms left it waits up to 200 ms and with none left it still
        // polls once.
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            Runnable next = ui.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
            // No callback arrived before the deadline while the condition is still false, so the
            // wait fails.
            if (next == null) {
                throw new AssertionError("timed out");
            }
            next.run();
        }
    }
}
