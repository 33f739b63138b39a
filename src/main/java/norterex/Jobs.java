package norterex;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.jetbrains.annotations.NotNull;

/**
 * The program's background job queues that belong to an owner which can go away (a repository tab): once the owner is
 * gone, cleanup() cancels the queue's jobs (the waiting ones are dropped, the running one is told to stop) and forgets it.
 */
final class Jobs {
    private static final List<Entry> queues = new ArrayList<>();

    private Jobs() {
    }

    /** Registers the queue of an owner; gone tells when the owner is closed. */
    static void register(@NotNull TaskQueue queue, @NotNull BooleanSupplier gone) {
        synchronized (queues) {
            queues.add(new Entry(queue, gone));
        }
    }

    /** Cancels the jobs of the owners that are gone, and forgets their queues. */
    static void cleanup() {
        final List<Entry> ended = new ArrayList<>();
        synchronized (queues) {
            queues.removeIf(entry -> entry.gone.getAsBoolean() && ended.add(entry));
        }
        ended.forEach(entry -> entry.queue.cancel());
    }

    private record Entry(@NotNull TaskQueue queue, @NotNull BooleanSupplier gone) {
    }
}
