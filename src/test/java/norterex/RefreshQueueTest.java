package norterex;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RefreshQueueTest {
    private final ExecutorService executor = Executors.newFixedThreadPool(4);

    @AfterEach
    void stop() {
        executor.shutdownNow();
    }

    @Test
    void runsTasksOneAfterAnotherInSubmissionOrder() {
        RefreshQueue queue = new RefreshQueue(executor);
        List<String> order = new ArrayList<>();
        AtomicInteger active = new AtomicInteger();
        AtomicInteger maxActive = new AtomicInteger();
        for (String name : List.of("a", "b", "c", "d")) {
            queue.submit(task(name, cancel -> {
                maxActive.accumulateAndGet(active.incrementAndGet(), Math::max);
                Sleeper.sleep(20);
                synchronized (order) {
                    order.add(name);
                }
                active.decrementAndGet();
            }));
        }
        queue.flush();
        assertEquals(List.of("a", "b", "c", "d"), order);
        assertEquals(1, maxActive.get());
        assertFalse(queue.isBusy());
    }

    @Test
    void cancelDropsWaitingTasksAndCancelsTheRunningOne() throws InterruptedException {
        RefreshQueue queue = new RefreshQueue(executor);
        CountDownLatch started = new CountDownLatch(1);
        AtomicBoolean sawCancel = new AtomicBoolean();
        AtomicBoolean laterRan = new AtomicBoolean();
        queue.submit(task("running", cancel -> {
            started.countDown();
            while (!cancel.isCancelled()) {
                Sleeper.sleep(5);
            }
            sawCancel.set(true);
        }));
        queue.submit(task("waiting", cancel -> laterRan.set(true)));
        assertTrue(started.await(5, TimeUnit.SECONDS));
        assertTrue(queue.isBusy());
        queue.cancel();
        queue.flush();
        assertTrue(sawCancel.get());
        assertFalse(laterRan.get());
    }

    @Test
    void clearKeepsTheRunningTaskAndDropsTheWaitingOnes() throws InterruptedException {
        RefreshQueue queue = new RefreshQueue(executor);
        CountDownLatch release = new CountDownLatch(1);
        AtomicBoolean firstDone = new AtomicBoolean();
        AtomicBoolean laterRan = new AtomicBoolean();
        queue.submit(task("running", cancel -> {
            try {
                release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            firstDone.set(!cancel.isCancelled());
        }));
        queue.submit(task("waiting", cancel -> laterRan.set(true)));
        queue.clear();
        release.countDown();
        queue.flush();
        assertTrue(firstDone.get());
        assertFalse(laterRan.get());
    }

    private interface Body {
        void run(CancelToken cancel);
    }

    private static QueuedTask task(String name, Body body) {
        return new QueuedTask() {
            @Override
            public String getName() {
                return name;
            }

            @Override
            public void run(@NotNull CancelToken token) {
                body.run(token);
            }
        };
    }
}
