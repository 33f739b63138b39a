/*
 * Keeps an in-memory queue of pending prompts per conversation key and backend, and orders disk
 * reads and writes on one executor chain. lastTask is the tail of that chain: enqueueWrite appends
 * a write and moves the tail, while runAfterPending and the load methods run after the current
 * tail without moving it. Loads read metadata on the executor, fill the in-memory queue once per
 * key through ensureLoaded, and return results on a UI executor. recordLaunchedPrompt changes the
 * in-memory queue at once and writes to disk later, in order.
 */
package norterex;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Owns pending prompts and launched prompt history persistence.
 */
public final class AgentPromptStore {
    private static final Logger log = LoggerFactory.getLogger("norterex.agent.prompts");

    private final @NotNull Executor executor;
    /**
     * Keyed by conversation key and backend; compute and putIfAbsent keep each single-key update
     * atomic.
     */
    private final @NotNull Map<PromptKey, List> pendingPrompts;

    /**
     * Tail of the write chain, replaced on each enqueueWrite. Its value is null and it does not
     * complete exceptionally, because enqueueWrite always stores a handle stage that returns null.
     */
    private @NotNull CompletableFuture<?> lastTask;

    public AgentPromptStore(@NotNull Executor executor) {
        this.pendingPrompts = new ConcurrentHashMap<>();
        this.lastTask = CompletableFuture.completedFuture(null);
        this.executor = executor;
    }

    public void runAfterPending(@NotNull Runnable task) {
        // Runs after every write queued so far but does not become the new tail, so later writes
        // don't wait for it; failures are only logged.
        lastTask.thenRunAsync(task, executor).whenComplete((value, error) -> {
            if (error != null) {
                log.error("Failed to load Agent pending prompt", error);
            }
        });
    }

    public void awaitPending() {
        // Blocks the caller until the last queued write finishes; tasks from runAfterPending are
        // not part of the chain and are not awaited.
        lastTask.join();
    }

    public void loadComposePendingPrompt(@NotNull ConversationKey2 key,
                                         @NotNull String backend,
                                         @NotNull Executor uiExecutor,
                                         @NotNull Consumer<ConversationMeta> callback) {
        runAfterPending(() -> {
            // If ensureLoaded throws after the read succeeds, the read meta is still delivered; if
            // the read itself fails, the callback gets null.
            ConversationMeta meta = null;
            try {
                meta = ConversationStore.readComposeMeta(key.path(), backend);
                ensureLoaded(key, backend);
            } catch (IOException e) {
                log.error("Failed to load compose pending prompt for backend '" + backend + "'", e);
            }
            final ConversationMeta finalMeta = meta;
            uiExecutor.execute(() -> callback.accept(finalMeta));
        });
    }

    public @NotNull CompletableFuture<Boolean> storeComposePendingPrompt(@Nullable Path path,
                                                                          @NotNull String backend,
                                                                          @Nullable ConversationMeta meta) {
        return enqueueWrite(() -> {
            try {
                ConversationStore.writeComposeMeta(path, backend, meta);
                // Returns true only when the write didn't throw and path was non-null; a null path
                // is still passed to writeComposeMeta.
                return path != null;
            } catch (IOException e) {
                log.error("Failed to store compose pending prompt for backend '" + backend + "'", e);
                return false;
            }
        });
    }

    public void loadFormData(@NotNull ConversationKey2 key,
                             @NotNull String storeKey,
                             @NotNull String backend,
                             @NotNull Executor uiExecutor,
                             @NotNull Consumer<ConversationSnapshot> callback) {
        runAfterPending(() -> {
            ConversationMeta meta = null;
            // These defaults mean a failed read still yields a snapshot; if readQueue fails after
            // readFormMeta, the meta already read is kept with an empty list.
            List prompts = List.of();
            try {
                meta = ConversationStore.readFormMeta(key.path(), storeKey);
                prompts = ConversationStore.readQueue(key.path(), storeKey);
                ensureLoaded(key, backend);
            } catch (IOException e) {
                log.error("Failed to load form data for conversation '" + storeKey + "'", e);
            }
            ConversationSnapshot snapshot = new ConversationSnapshot(meta, prompts);
            uiExecutor.execute(() -> callback.accept(snapshot));
        });
    }

    public @NotNull CompletableFuture<Boolean> persistAgentPendingPrompt(@Nullable Path path,
                                                                          @NotNull String conversationId,
                                                                          @Nullable ConversationMeta meta) {
        return enqueueWrite(() -> {
            try {
                // Returns false without touching storage when path is null; otherwise the result
                // is writeMeta's own boolean for the conversation's sub-store.
                return path != null && ConversationStore.writeMeta(AgentPaths.openSubStore(path, conversationId), meta);
            } catch (IOException e) {
                log.error("Failed to persist Agent pending prompt for conversation '" + conversationId + "'", e);
                return false;
            }
        });
    }

    public void persistSteeringPrompt(@Nullable Path path,
                                      @NotNull String conversationId,
                                      @NotNull String steeringPrompt) {
        // The returned future is dropped, so callers can't see the outcome, but the write is still
        // ordered with the others.
        enqueueWrite(() -> {
            try {
                if (path != null) {
                    ConversationStore.appendSteering(AgentPaths.openSubStore(path, conversationId), steeringPrompt);
                }
                return path != null;
            } catch (IOException e) {
                log.error("Failed to persist Agent steering prompt for conversation '" + conversationId + "'", e);
                return false;
            }
        });
    }

    public @NotNull List getQueuedPrompts(@NotNull ConversationKey2 key, @NotNull String backend) {
        // Returns at most maxQueuedPrompts items from the in-memory queue; a key that was never
        // loaded gives an empty list, and toList returns an unmodifiable list.
        return pendingPrompts.getOrDefault(PromptKey.of(key, backend), List.of()).stream()
            .limit(AgentSessionStore.maxQueuedPrompts())
            .toList();
    }

    void ensureLoaded(@NotNull ConversationKey2 key, @NotNull String backend) throws IOException {
        PromptKey promptKey = PromptKey.of(key, backend);
        // The containsKey check avoids a disk read once a key is loaded. putIfAbsent keeps any
        // queue stored meanwhile, for example by recordLaunchedPrompt, instead of overwriting it
        // with the history read from disk.
        if (!pendingPrompts.containsKey(promptKey)) {
            pendingPrompts.putIfAbsent(promptKey, ConversationStore.readPromptHistory(key.path(), backend));
        }
    }

    /**
     * Records the persisted portions of a launch, updates the in-memory queue immediately, and finalizes storage
     * asynchronously behind the previously started store writes.
     */
    public void recordLaunchedPrompt(@NotNull PreparedLaunch launch, @NotNull OverrideRequest request) {
        ConversationRef ref = launch.getContext().getRepository();
        ConversationKey2 ownerKey = new ConversationKey2(ref.getPath(), ref.getRepoDir());
        String backend = launch.getContext().getBackend().getId();
        // The override is applied to the current queue, or to an empty list if the key was never
        // loaded.
        pendingPrompts.compute(PromptKey.of(ownerKey, backend), (key, current) -> {
            List source = current != null ? current : List.of();
            return ConversationStore.applyOverride(source, request);
        });
        Path path = ownerKey.path();
        // With no path, only the in-memory queue changes.
        if (path == null) {
            return;
        }
        enqueueWrite(() -> {
            try {
                ConversationStore.storeLaunchedOverride(path, backend, request);
                // Compose launches clear the compose metadata and return true; other launches
                // clear the conversation sub-store's meta with null and return writeMeta's result.
                if (launch.isComposeLaunch()) {
                    ConversationStore.writeComposeMeta(path, backend, null);
                } else {
                    return ConversationStore.writeMeta(
                        AgentPaths.openSubStore(path, launch.getContext().getConversationId()),
                        null
                    );
                }
            } catch (IOException e) {
                log.error("Failed to store launched prompt for conversation '"
                    + launch.getContext().getConversationId() + "'", e);
                return false;
            }
            return true;
        });
    }

    private @NotNull CompletableFuture<Boolean> enqueueWrite(@NotNull Supplier<Boolean> task) {
        // Each write waits for the previous tail. Because the new tail maps success and failure
        // alike to null, a failed write doesn't block the next one. Example: with writes A then B
        // queued, B's supplier runs after A's even if A threw.
        CompletableFuture<Boolean> future = lastTask.thenApplyAsync(value -> task.get(), executor);
        lastTask = future.handle((value, error) -> null);
        // The error is logged here, while the returned future still completes exceptionally for
        // callers.
        future.whenComplete((value, error) -> {
            if (error != null) {
                log.error("Failed to write Agent pending prompt", error);
            }
        });
        return future;
    }
}
