/*
 * Checks that LockingTaskRunner orders tasks by lock key. The runner is given jobs::add as its
 * executor, so the test holds every job and starts each on its own thread in reverse order.
 * Latches tie the "repo" task to the "other" task, and the events list records the order in which
 * they ran. The test then runs the display's event loop until four events arrive or a deadline
 * passes.
 */
package norterex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Git tasks with a common lock key run one after another in the order given, even when the pool starts them in another order; a task on another key runs meanwhile. */
class LockingTaskRunnerTest {
    /**
     * Opened before each test and disposed after it.
     */
    private Display display;
    /**
     * The shell whose tracker is handed to the runner.
     */
    private Shell window;

    @BeforeEach
    void startUi() {
        display = Display.getDefault();
        window = new Shell(display);
        window.open();
    }

    @AfterEach
    void stopUi() {
        // Runs the registered cleanups before the display they may use is disposed.
        Cleanup.runAll();
        display.dispose();
    }

    @Test
    void tasksOnOneKeyRunInTheOrderGivenWhateverOrderThePoolStartsThem() throws InterruptedException {
        List<Runnable> jobs = new ArrayList<>();
        // Collecting the jobs instead of running them lets the test choose the order in which they
        // start.
        LockingTaskRunner runner = new LockingTaskRunner(Path.of("git"), jobs::add, Cleanup.getShellTrackers().create(window));
        List<String> events = Collections.synchronizedList(new ArrayList<>());
        CountDownLatch firstStarted = new CountDownLatch(1);
        CountDownLatch otherDone = new CountDownLatch(1);

        runner.run(task("repo", () -> {
            events.add("first start");
            firstStarted.countDown();
            otherDone.await();
            events.add("first end");
        }), new TaskLabel("First"));
        runner.run(task("repo", () -> events.add("second")), new TaskLabel("Second"));
        runner.run(task("other", () -> {
            firstStarted.await();
            events.add("other");
            otherDone.countDown();
        }), new TaskLabel("Other"));
        // The pool starts the last task given first.
        for (Runnable job : jobs.reversed()) {
            Thread.ofPlatform().start(job);
            Thread.sleep(100);
        }

        // A 20-second limit keeps a stuck task from hanging the test.
        long deadline = System.nanoTime() + 20_000_000_000L;
        while (events.size() < 4 && System.nanoTime() < deadline) {
            if (!display.readAndDispatch()) {
                // A 50 ms timer wakes display.sleep, so the event count and the deadline are
                // checked again even when no UI event comes.
                display.timerExec(50, () -> {
                });
                display.sleep();
            }
        }
        assertEquals(List.of("first start", "other", "first end", "second"), events);
    }

    private interface Body {
        void run() throws InterruptedException;
    }

    /**
     * A task whose only locked resource is the key, and which runs the body and returns null. An
     * interruption is rethrown as IllegalStateException.
     */
    private static LockingTask task(Object key, Body body) {
        return new LockingTask() {
            @Override
            public Set getLockedResources() {
                return Set.of(key);
            }

            @Override
            public EdtTask execute(ClientEnvironmentFactory host, TaskContext context, ProgressMonitor monitor, Action3 progress,
                                   CancelToken cancel) {
                try {
                    body.run();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                return null;
            }
        };
    }
}
