/*
 * Checks the events FileMonitor2 reports for a fresh "repo" folder that holds a "src" subfolder.
 * Each test's monitor watches root and puts its events into a LinkedBlockingQueue, which the test
 * thread drains with timed polls. The last argument, Runnable::run, runs any task it is given at
 * once on the calling thread. The monitor is stopped after every test. The tests cover a new file,
 * a new directory followed by a file inside it, collectChanges returning only after earlier
 * events, and a sibling folder whose name begins with "repo".
 */
package norterex;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileMonitor2Test {
    @TempDir
    Path temp;

    private Path root;
    private FileMonitor2 monitor;
    /**
     * A blocking queue lets awaitEvent wait in poll until an event arrives or the time runs out.
     */
    private final BlockingQueue<FileEvent> events = new LinkedBlockingQueue<>();

    @BeforeEach
    void watchRepository() throws Exception {
        root = Files.createDirectories(temp.toRealPath().resolve("repo"));
        Files.createDirectories(root.resolve("src"));
        monitor = FileMonitor2.create(null, root, ExcludeRules.DEFAULT, "test", Runnable::run);
        // Setup fails here, before any test runs, when watch returns false.
        assertTrue(monitor.watch(root, root, events::add));
    }

    @AfterEach
    void stop() {
        monitor.stop();
    }

    @Test
    void reportsAChangedFile() throws Exception {
        final Path file = Files.writeString(root.resolve("src/a.txt"), "one");
        awaitEvent(file);
    }

    @Test
    void reportsFilesInNewDirectories() throws Exception {
        final Path dir = Files.createDirectories(root.resolve("src/new"));
        // The directory's own event is awaited first. The file written after it then shows that
        // the new directory is itself being watched.
        awaitEvent(dir);
        final Path file = Files.writeString(dir.resolve("b.txt"), "two");
        awaitEvent(file);
    }

    @Test
    void collectChangesReturnsAfterEarlierEvents() throws Exception {
        final Path file = Files.writeString(root.resolve("src/c.txt"), "three");
        // Nothing waits here: on return, collectChanges must give true and the file's event must
        // already be queued. List.copyOf takes a snapshot of the queue before it is searched.
        assertTrue(monitor.collectChanges());
        assertTrue(List.copyOf(events).stream().anyMatch(event -> event.getPath().equals(file)), events::toString);
    }

    @Test
    void reportsNoChangesOfASiblingWhoseNameStartsWithTheRepositorysName() throws Exception {
        // "repo2" begins with the characters "repo". A string-prefix test would therefore place it
        // under root, whereas Path.startsWith compares whole name elements.
        final Path sibling = Files.createDirectories(root.resolveSibling("repo2"));
        final BlockingQueue<FileEvent> siblingEvents = new LinkedBlockingQueue<>();
        assertTrue(monitor.watch(sibling, sibling, siblingEvents::add));
        final Path other = Files.writeString(sibling.resolve("e.txt"), "five");
        final Path file = Files.writeString(root.resolve("src/e.txt"), "five");
        // Polls every 50 ms for up to 10 seconds until root's event for src/e.txt shows up, which
        // gives the sibling's events time to arrive before the checks.
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end && List.copyOf(events).stream().noneMatch(event -> event.getPath().equals(file)); ) {
            Thread.sleep(50);
        }
        assertTrue(siblingEvents.stream().anyMatch(event -> event.getPath().equals(other)), siblingEvents::toString);
        assertTrue(List.copyOf(events).stream().noneMatch(event -> event.getPath().startsWith(sibling)), events::toString);
    }

    private void awaitEvent(Path path) throws InterruptedException {
        final long end = System.currentTimeMillis() + 10_000;
        // The first poll waits up to 10 seconds and each later poll waits only for the time left
        // before end. Events for other paths are skipped, and a null from poll ends the loop.
        for (FileEvent event = events.poll(10, TimeUnit.SECONDS); event != null; event = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) {
            if (event.getPath().equals(path)) {
                return;
            }
        }
        // assertNotNull on null always fails, so reaching this line reports the path that got no
        // event.
        assertNotNull(null, "no event for " + path);
    }
}
