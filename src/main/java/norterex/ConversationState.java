/*
 * Observable state for one conversation: a session history controller, the active transcript and
 * its id, the target list and an active flag. Every real change bumps a revision and queues a
 * snapshot for all subscribers. Most methods first run guard. runBatched merges nested changes
 * into one snapshot. The queue and the draining flag make changes made from inside a subscriber
 * callback queue up instead of recursing, so subscribers see snapshots in revision order.
 */
package norterex;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Queue;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ConversationState {
    private final @NotNull Runnable guard;
    private final @Nullable ConversationKey2 owner;
    private final @Nullable String label;
    private final @NotNull AgentSessionController history = new AgentSessionController();

    private final @NotNull List<Subscriber> listeners = new ArrayList<>();
    private final @NotNull Queue<SnapshotEvent> pendingEvents = new ArrayDeque<>();
    /**
     * The revision only ever increases. Subscribers drop any event whose revision is not above the
     * last one they received.
     */
    private long revision;
    private boolean draining;
    /**
     * While batchDepth is above zero, bumpRevision only sets flushPending, and the outermost
     * runBatched then emits a single snapshot.
     */
    private int batchDepth;
    private boolean flushPending;

    private @Nullable Transcript activeTarget;
    private @Nullable String activeTargetId;
    private @NotNull List<String> targets = List.of();
    private boolean active;

    private @Nullable Runnable idleCallback;

    ConversationState(@NotNull Runnable guard, @Nullable ConversationKey2 owner, @Nullable String label) {
        this.guard = guard;
        this.owner = owner;
        this.label = label;
    }

    public @Nullable String getLabel() {
        guard.run();
        return label;
    }

    @Nullable ConversationKey2 getOwner() {
        return owner;
    }

    public @NotNull AgentConfig getStatus() {
        guard.run();
        return history.getViewState();
    }

    public @NotNull Runnable subscribe(@NotNull Consumer<ConversationView> consumer) {
        guard.run();
        Subscriber sub = new Subscriber(consumer);
        listeners.add(sub);
        // A new subscriber at once receives the current state, tagged with the current revision.
        sub.deliver(new SnapshotEvent(revision, snapshot()));
        // Calling the returned unsubscribe twice is harmless: the second remove returns false, so
        // idleCallback runs only when this call removes the last listener.
        return () -> {
            guard.run();
            sub.active = false;
            if (listeners.remove(sub) && listeners.isEmpty() && idleCallback != null) {
                idleCallback.run();
            }
        };
    }

    public @NotNull ConversationView snapshot() {
        guard.run();
        return new ConversationView(
                history.getViewState(),
                activeTarget, activeTargetId, targets,
                active
        );
    }

    boolean hasListeners() {
        guard.run();
        return !listeners.isEmpty();
    }

    void setIdleCallback(@NotNull Runnable callback) {
        guard.run();
        // The idle callback may be set only once.
        Check.isTrue(idleCallback == null);
        idleCallback = callback;
    }

    void setActive(boolean value) {
        guard.run();
        if (active != value) {
            active = value;
            bumpRevision();
        }
    }

    void setTarget(@Nullable Transcript target, @Nullable String targetId) {
        guard.run();
        // The transcript is compared by identity and the id by equals, so an equal but different
        // Transcript object still counts as a change.
        if (activeTarget != target || !Objects.equals(activeTargetId, targetId)) {
            activeTarget = target;
            activeTargetId = targetId;
            bumpRevision();
        }
    }

    void setTargets(@NotNull List<String> list) {
        guard.run();
        if (!targets.equals(list)) {
            // A copy is stored, so later changes to the caller's list do not alter state or skip
            // the equality check.
            targets = List.copyOf(list);
            bumpRevision();
        }
    }

    void clearListeners() {
        guard.run();
        for (Subscriber sub : listeners) {
            sub.active = false;
        }
        listeners.clear();
        // Queued events are dropped too, and idleCallback is not run here.
        pendingEvents.clear();
    }

    @NotNull AgentSessionController getHistory() {
        guard.run();
        return history;
    }

    @NotNull UpdateResult publish(@NotNull UpdateResult result) {
        guard.run();
        if (result.isDirty()) {
            bumpRevision();
        }
        return result;
    }

    /**
     * Example: three setters inside one batch raise revision by 3 and deliver one snapshot at the
     * final revision. The flush happens in finally, so it also runs when the mutation throws.
     */
    @NotNull UpdateResult runBatched(@NotNull Supplier<UpdateResult> mutation) {
        guard.run();
        batchDepth++;
        try {
            return mutation.get();
        } finally {
            batchDepth--;
            if (batchDepth == 0 && flushPending) {
                flushPending = false;
                pendingEvents.add(new SnapshotEvent(revision, snapshot()));
                drainEvents();
            }
        }
    }

    private void bumpRevision() {
        revision++;
        if (batchDepth > 0) {
            flushPending = true;
            return;
        }
        pendingEvents.add(new SnapshotEvent(revision, snapshot()));
        drainEvents();
    }

    /**
     * If delivery is already in progress, this returns and the outer loop delivers the newly
     * queued events afterwards. Each event iterates over a copy of the listeners, so callbacks can
     * subscribe or unsubscribe during delivery.
     */
    private void drainEvents() {
        if (draining) {
            return;
        }
        draining = true;
        try {
            while (!pendingEvents.isEmpty()) {
                SnapshotEvent deliver = pendingEvents.remove();
                for (Subscriber subscriber : List.copyOf(listeners)) {
                    subscriber.deliver(deliver);
                }
            }
        } finally {
            draining = false;
        }
    }
}
