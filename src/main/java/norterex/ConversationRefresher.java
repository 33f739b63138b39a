/*
 * Keeps a cached conversation list and pushes versioned updates to subscribers. Each load runs the
 * loader on loadExecutor, and its result is handed back through callbackExecutor. Every entry
 * point except dispatchPending first runs checkThread, so the unsynchronized fields are expected
 * to be touched on one thread. The only exception is cancelled, which the loader thread reads
 * through RefreshContext2. At most one load is in flight at a time, and a request made during a
 * load is coalesced into a single follow-up load. After close, loads are ignored and subscribing
 * is rejected.
 */
package norterex;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class ConversationRefresher {
  private static final Logger LOG = LoggerFactory.getLogger("norterex.agent.sessions");
  @NotNull
  private final ConversationLoader loader;
  @NotNull
  private final Executor loadExecutor;
  @NotNull
  private final Executor callbackExecutor;
  @NotNull
  private final Runnable checkThread;
  @NotNull
  private final List subscribers = new ArrayList();
  @NotNull
  private final Queue pending = new ArrayDeque();
  /**
   * Atomic because the loader reads it on loadExecutor's thread through RefreshContext2. Only
   * close sets it.
   */
  @NotNull
  final AtomicBoolean cancelled = new AtomicBoolean();
  @NotNull
  private List conversations;
  /**
   * Increases by one for each published change. Subscribers use it to drop updates they have
   * already seen.
   */
  private long version;
  private boolean hasLoaded;
  private boolean loading;
  /**
   * Set when load() is called during a running load. The running result is then discarded and one
   * more load is started.
   */
  private boolean reloadRequested;
  /**
   * Guards against re-entry: if dispatchPending is entered again during delivery, the nested call
   * only leaves its update queued, and the outer loop delivers it in order.
   */
  private boolean dispatching;
  private boolean closed;

  ConversationRefresher(@NotNull ConversationLoader loader, @NotNull Executor loadExecutor, @NotNull Executor callbackExecutor, @NotNull Runnable checkThread) {
    this.conversations = List.of();
    this.loader = loader;
    this.loadExecutor = loadExecutor;
    this.callbackExecutor = callbackExecutor;
    this.checkThread = checkThread;
  }

  @NotNull
  Runnable subscribe(@NotNull Consumer consumer) {
    this.checkThread.run();
    // Requires that the refresher has not been closed.
    Check.state(!this.closed);
    boolean firstSubscriber = this.subscribers.isEmpty();
    Subscriber2 subscriber = new Subscriber2(consumer);
    this.subscribers.add(subscriber);
    // A late subscriber gets the cached list at once. Its lastVersion is -1, so the current
    // version is accepted.
    if (this.hasLoaded) {
      subscriber.deliver(new ConversationListUpdate(this.version, this.conversations));
    }

    // A load starts when cached data exists and this is the first subscriber, because the list may
    // be stale while no one was listening. It also starts when nothing has been loaded and no load
    // is running. A second subscriber to loaded data triggers no load.
    if (this.hasLoaded && firstSubscriber || !this.hasLoaded && !this.loading) {
      this.load();
    }

    // Marking the subscriber inactive stops deliveries even from a dispatch loop that already
    // copied the subscriber list.
    Runnable unsubscribe = () -> {
      this.checkThread.run();
      subscriber.active = false;
      this.subscribers.remove(subscriber);
    };

    return unsubscribe;
  }

  boolean hasSubscribers() {
    this.checkThread.run();
    return !this.subscribers.isEmpty();
  }

  void load() {
    this.checkThread.run();
    if (!this.closed) {
      if (this.loading) {
        this.reloadRequested = true;
      } else {
        this.loading = true;
        // List.copyOf snapshots the loader's result as an unmodifiable list. A
        // CancellationException2 is wrapped so that whenComplete receives it as the error.
        CompletableFuture.supplyAsync(() -> {
          try {
            return List.copyOf(this.loader.load(new RefreshContext2(this)));
          } catch (CancellationException2 e) {
            throw new CompletionException(e);
          }
        }, this.loadExecutor).whenComplete((list, error) -> {
          // Completion runs on the load thread, so onLoaded is moved to callbackExecutor to keep
          // state changes on the checked thread.
          this.callbackExecutor.execute(() -> {
            this.onLoaded(list, error);
          });
        });
      }
    }
  }

  void close() {
    this.checkThread.run();
    this.closed = true;
    // A load already running sees this through its RefreshContext2. Its result is still ignored in
    // onLoaded because closed is set.
    this.cancelled.set(true);
    Iterator iterator = this.subscribers.iterator();

    while (iterator.hasNext()) {
      Subscriber2 subscriber = (Subscriber2) iterator.next();
      subscriber.active = false;
    }

    this.subscribers.clear();
    this.pending.clear();
  }

  private void onLoaded(@Nullable List loaded, @Nullable Throwable error) {
    this.checkThread.run();
    // Cleared before the closed check, so the refresher never stays marked as loading.
    this.loading = false;
    if (!this.closed) {
      // A newer request supersedes this result: the list or error is discarded and a fresh load
      // begins.
      if (this.reloadRequested) {
        this.reloadRequested = false;
        this.load();
      } else if (error != null) {
        // After a failed load, the previous list and version stay in place and no subscriber is
        // notified.
        LOG.warn("Failed to refresh Agent conversations", error);
      } else {
        List next = Check.notNull(loaded);
        // The first load is always published, even when empty. Later, an equal list is not
        // republished. For example, at version 3 an identical list causes no update, while a
        // changed list is published as version 4.
        if (!this.hasLoaded || !this.conversations.equals(next)) {
          this.hasLoaded = true;
          this.conversations = next;
          this.pending.add(new ConversationListUpdate(++this.version, this.conversations));
          this.dispatchPending();
        }
      }
    }
  }

  private void dispatchPending() {
    if (!this.dispatching) {
      this.dispatching = true;

      try {
        while (!this.pending.isEmpty()) {
          ConversationListUpdate update = (ConversationListUpdate) this.pending.remove();
          // Iterates over a copy so that subscribers added or removed during a callback do not
          // disturb the loop.
          Iterator iterator = List.copyOf(this.subscribers).iterator();

          while (iterator.hasNext()) {
            Subscriber2 subscriber = (Subscriber2) iterator.next();
            subscriber.deliver(update);
          }
        }
      } finally {
        this.dispatching = false;
      }

    }
  }
}
