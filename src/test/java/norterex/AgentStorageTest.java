/*
 * Tests the Agent conversation storage under a temporary common root, each test opening the
 * sub-store of one random conversation id. The lock test checks three things: a thread re-enters
 * its own exclusive section, a second thread waits until the first leaves, and a deletion asked
 * for inside a held section fails. The version test checks the marker that the first update
 * writes, the refusal of an unknown version, and the rewrite of a missing marker. The deletion
 * tests move a conversation to its pending-deletion folder and then delete it.
 */
package norterex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules Agent conversation storage rests on: its lock, its version marker, and the update intervals that bound deletion. */
class AgentStorageTest {
    @TempDir
    Path commonRoot;

    /**
     * JUnit makes a new instance for each test by default, so each test gets its own id as well as
     * its own temporary root.
     */
    private final String conversationId = UUID.randomUUID().toString();

    @Test
    void lockIsReenteredByItsThreadAndMakesOtherThreadsWait() throws Exception {
        AgentFileSystem fs = AgentPaths.openSubStore(commonRoot, conversationId);
        fs.ensureRoot();
        // The inner call runs while the same thread already holds the lock, so it returns only
        // because the lock is re-entrant.
        assertEquals("inner", AgentStorageLock.callExclusive(fs, () -> AgentStorageLock.callExclusive(fs, () -> "inner")));

        List<String> order = new CopyOnWriteArrayList<>();
        // held tells the test that the first thread is inside the lock, and release lets that
        // thread leave it.
        CountDownLatch held = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        CompletableFuture<Void> first = CompletableFuture.runAsync(() -> run(fs, () -> {
            held.countDown();
            await(release);
            order.add("first");
        }));
        // The second thread starts only once the first holds the lock, so it must reach a lock
        // that is already taken.
        assertTrue(held.await(10, TimeUnit.SECONDS));
        CompletableFuture<Void> second = CompletableFuture.runAsync(() -> run(fs, () -> order.add("second")));
        // The 200 ms give the second thread time to reach the lock, so a done future here would
        // mean it did not wait.
        Thread.sleep(200);
        assertFalse(second.isDone(), "the second thread waits for the lock");
        release.countDown();
        first.get(10, TimeUnit.SECONDS);
        second.get(10, TimeUnit.SECONDS);
        // The second entry can only follow the first if the second thread ran after the first had
        // released the lock.
        assertEquals(List.of("first", "second"), order);

        // Asking for a deletion while this thread holds the lock fails with an IOException and
        // does not wait on the lock.
        IOException nested = assertThrows(IOException.class, () -> AgentStorageLock.runExclusive(fs, () ->
            AgentStorageLock.deleteExclusive(fs, timestamp -> { }, null)));
        assertTrue(nested.getMessage().startsWith("Nested Agent storage deletion"));
    }

    @Test
    void versionMarkerIsWrittenWithTheFirstUpdateAndCheckedLater() throws Exception {
        AgentFileSystem fs = AgentPaths.openSubStore(commonRoot, conversationId);
        // The version marker already exists while the update handle is open, before any file is
        // written.
        try (UpdateHandle ignored = new AgentStorage().beginUpdate(fs)) {
            assertEquals("1", Files.readString(fs.resolvePath(RelativePath.of("_VERSION"))));
        }
        String updates = Files.readString(fs.resolvePath(RelativePath.of("_UPDATED")));
        // The _UPDATED file starts with a format header and then a BEGIN line for this update.
        assertTrue(updates.startsWith("norterex-agent-update-intervals-v1\nBEGIN\t"), updates);
        // Skipping the header and the BEGIN line leaves the third line, an END line, written when
        // the handle was closed.
        assertTrue(updates.lines().skip(2).findFirst().orElseThrow().startsWith("END\t"), updates);

        Files.writeString(fs.resolvePath(RelativePath.of("_VERSION")), "7");
        IOException unsupported = assertThrows(IOException.class, () -> AgentStorageVersion.migrateIfNeeded(fs));
        assertTrue(unsupported.getMessage().startsWith("Unsupported Agent storage version 7"));

        // With the marker gone, migrateIfNeeded writes version 1 again instead of failing.
        Files.delete(fs.resolvePath(RelativePath.of("_VERSION")));
        AgentStorageVersion.migrateIfNeeded(fs);
        assertEquals("1", Files.readString(fs.resolvePath(RelativePath.of("_VERSION"))));
    }

    @Test
    void deletionRemovesOnlyFilesWrittenWhileTheStorageWasUpdated() throws Exception {
        AgentStorage storage = new AgentStorage();
        AgentFileSystem fs = AgentPaths.openSubStore(commonRoot, conversationId);
        try (UpdateHandle ignored = storage.beginUpdate(fs)) {
            Files.writeString(fs.resolvePath(RelativePath.of("run.jsonl")), "line\n");
        }
        // This file is written outside any update, and its modification time is set two days back,
        // so it predates the storage's creation marker.
        Path stranger = fs.resolvePath(RelativePath.of("stranger.txt"));
        Files.writeString(stranger, "older than the storage\n");
        Files.setLastModifiedTime(stranger, FileTime.fromMillis(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(2)));

        // The move takes the conversation folder away from its normal path and puts it under the
        // deleting path with the given reason.
        assertTrue(storage.moveToPendingDeletion(commonRoot, conversationId, "deleted by the test"));
        assertFalse(Files.exists(AgentPaths.conversationPath(commonRoot, conversationId)));
        Path deleting = AgentPaths.deletingConversationPath(commonRoot, conversationId);
        assertTrue(storage.isPendingDeletion(deleting));
        assertEquals("deleted by the test", storage.readPendingDeletion(commonRoot, conversationId));

        // The old file makes the deletion stop with an IOException instead of removing it.
        IOException refused = assertThrows(IOException.class, () -> storage.deleteExpiredConversation(commonRoot, conversationId, true));
        assertTrue(refused.getMessage().startsWith("Refusing to delete path older than Agent storage creation marker"), refused.getMessage());
        // After the refusal, a _DELETE_FAILED file is left in the folder and the reason can no
        // longer be read as pending.
        assertTrue(Files.exists(deleting.resolve("_DELETE_FAILED")), "the failure is recorded");
        assertNull(storage.readPendingDeletion(commonRoot, conversationId), "and the deletion is no longer pending");

        // With the old file gone, a second attempt deletes the whole folder, even though it is no
        // longer pending.
        Files.delete(deleting.resolve("stranger.txt"));
        storage.deleteExpiredConversation(commonRoot, conversationId, true);
        assertFalse(Files.exists(deleting));
    }

    @Test
    void deletingAConversationRemovesItsMarkersToo() throws Exception {
        AgentStorage storage = new AgentStorage();
        AgentFileSystem fs = AgentPaths.openSubStore(commonRoot, conversationId);
        try (UpdateHandle ignored = storage.beginUpdate(fs)) {
            Files.writeString(fs.resolvePath(RelativePath.of("run.jsonl")), "line\n");
        }
        assertTrue(storage.moveToPendingDeletion(commonRoot, conversationId, "deleted by the test"));
        Path deleting = AgentPaths.deletingConversationPath(commonRoot, conversationId);

        // deleteConversation on the pending folder removes the run's file and the storage's own
        // marker files.
        storage.deleteConversation(commonRoot, conversationId, true);
        assertFalse(Files.exists(deleting.resolve("run.jsonl")));
        for (String marker : List.of("_VERSION", "_CREATED", "_UPDATED")) {
            assertFalse(Files.exists(deleting.resolve(marker)), marker + " is deleted with the conversation");
        }
    }

    /**
     * Adapts runExclusive to a Runnable for CompletableFuture.runAsync. The IOException is
     * rethrown unchecked, so the future completes exceptionally and get() in the test throws.
     */
    private static void run(AgentFileSystem fs, Runnable action) {
        try {
            AgentStorageLock.runExclusive(fs, action::run);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Waits at most 10 s and ignores a timeout. An interruption sets the thread's flag again, so
     * the action goes on instead of failing.
     */
    private static void await(CountDownLatch latch) {
        try {
            latch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
