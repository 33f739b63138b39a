/*
 * Drives TreeHolder directly, using an AppContext backed by a temporary settings file and an
 * OutputListener that collects text. Two commands are queued. The first blocks on a latch, so the
 * test can see the holder busy and write an untracked file; it then opens a repository client,
 * checks whether the tree is clean and returns a callback. The second only records that it ran.
 * After the latch is released, await pumps SWT events until there are three events and the holder
 * is idle, and the test then checks their order, the threads they ran on and the output.
 */
package norterex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.miratra.norterex.AppContext;
import com.miratra.norterex.transport.ssh.SshAskPassUiRegistry;

/**
 * A repository tab's commands run off the UI thread, one after another, with the tab's repository; what they return
 * runs on the UI thread, their progress goes to the tab's output, and the tab is busy until they are done.
 */
class TreeHolderTest {
    @TempDir
    Path temp;
    private Display display;

    @BeforeEach
    void startUi() {
        // Display.getDefault() makes the test thread the UI thread, which the thread check on the
        // result relies on.
        display = Display.getDefault();
    }

    @AfterEach
    void stopUi() {
        Cleanup.runAll();
        display.dispose();
    }

    @Test
    void runsTheTabsCommandsInTurnOffTheUiThreadAndTheirResultsOnIt() throws Exception {
        // The repository is created under the temp folder's real path, with links resolved.
        Path work = GitFixture.init(temp.toRealPath(), "repo");
        AppContext app = new AppContext(0, new SshAskPassUiRegistry(), new AppState(
                new AppSettings(new UserConfigStore(temp.resolve("settings.properties"))), new RepoMap(), new WindowGroups(List.of(), List.of())));
        List<String> output = Collections.synchronizedList(new ArrayList<>());
        TreeHolder commands = new TreeHolder(app, new DisposableTargetImpl(display), new OutputListener() {
            @Override
            public void onOutput(String text, int percentComplete) {
                output.add(text);
            }

            @Override
            public void onErrorOutput(String text, int percentComplete) {
                output.add("error: " + text);
            }
        });
        Thread ui = Thread.currentThread();
        CountDownLatch release = new CountDownLatch(1);
        List<String> events = Collections.synchronizedList(new ArrayList<>());
        // Slot 0 receives the first command's worker thread, slot 1 the thread its result ran on.
        Thread[] ranOn = new Thread[2];

        commands.execute((clients, progress, cancel, reporter) -> {
            ranOn[0] = Thread.currentThread();
            progress.setText("Checking the work tree");
            try {
                // The first command stays here until the test releases the latch, so isIdle is
                // still false below and new.txt exists before isClean runs.
                release.await();
            } catch (InterruptedException e) {
                throw new RepositoryException(e);
            }
            // try-with-resources closes the client before the returned callback runs; the callback
            // only uses the captured boolean.
            try (Repository7 repository = clients.createClientEnvironment(new RepositoryLocation(work))) {
                boolean clean = repository.isClean(cancel);
                events.add("first ran");
                // The returned callback is the part that has to run on the UI thread; its owner
                // argument goes unused here.
                return owner -> {
                    ranOn[1] = Thread.currentThread();
                    events.add("first result, clean=" + clean);
                };
            }
        });
        commands.execute((clients, progress, cancel, reporter) -> {
            events.add("second ran");
            // The second command returns no callback, which is why three events are expected in
            // all rather than four.
            return null;
        });
        assertFalse(commands.isIdle());

        // Written while the first command is blocked and before it reads the work tree, so isClean
        // sees an untracked file and returns false.
        Files.writeString(work.resolve("new.txt"), "untracked");
        release.countDown();
        // The three events are "first ran", "second ran" and the first result; the result only
        // runs while await dispatches events.
        await(() -> events.size() == 3 && commands.isIdle());

        // the second command waits for the first; the first's result runs on the UI thread whenever it gets there
        assertTrue(events.indexOf("first ran") < events.indexOf("second ran"), "events: " + events);
        assertTrue(events.contains("first result, clean=false"), "events: " + events);
        assertNotSame(ui, ranOn[0]);
        assertSame(ui, ranOn[1]);
        // The progress text went to the listener's normal output, and nothing arrived as error
        // output.
        assertEquals(List.of("Checking the work tree"), output);
    }

    /**
     * Polls the condition for up to 20 seconds; when no event is pending, a 50 ms no-op timer
     * wakes sleep() so the condition is checked again even when worker threads post nothing.
     */
    private void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("not done");
            }
            if (!display.readAndDispatch()) {
                display.timerExec(50, () -> {
                });
                display.sleep();
            }
        }
    }
}
