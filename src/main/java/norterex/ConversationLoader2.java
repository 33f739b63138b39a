/*
 * Loads a conversation and its form state on the store's queue and hands the outcome to a callback
 * through the given executor. The work waits until the store's pending actions have run. It loads
 * the conversation result, registers its key and agent type with the store, then reads the form
 * metadata and the queued prompts.
 */
package norterex;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

final class ConversationLoader2 {
    private final @NotNull AgentPromptStore store;
    private final @NotNull AgentLookup policy;
    private final @NotNull EventMapper settings;
    private final @NotNull Executor executor;

    ConversationLoader2(
            @NotNull AgentPromptStore store,
            @NotNull AgentLookup policy,
            @NotNull EventMapper settings,
            @NotNull Executor executor
    ) {
        this.store = store;
        this.policy = policy;
        this.settings = settings;
        this.executor = executor;
    }

    /**
     * On an IOException the callback gets no conversation, an empty snapshot and an error message
     * instead. In both cases the callback goes through the executor, never straight from the
     * loading thread.
     */
    void loadAsync(@NotNull ConversationRef ref, @NotNull String conversationId, @NotNull Consumer<LoadResult> callback) {
        this.store.runAfterPending(() -> {
            LoadResult result;
            try {
                ConversationResult loaded = ConversationResult.of(ref, conversationId, this.policy, this.settings);
                if (loaded != null) {
                    // Registration happens only when a conversation was found, but the metadata
                    // and queue are read either way.
                    this.store.ensureLoaded(new ConversationKey2(ref.getPath(), ref.getRepoDir()), loaded.conversation().agentType().getId());
                }

                ConversationMeta meta = ConversationStore.readFormMeta(ref.getRepoDir(), conversationId);
                List<String> queuedPrompts = ConversationStore.readQueue(ref.getRepoDir(), conversationId);
                result = new LoadResult(loaded, new ConversationSnapshot(meta, queuedPrompts), null);
            } catch (IOException e) {
                this.executor.execute(() -> callback.accept(new LoadResult(null, new ConversationSnapshot(null, List.of()), AgentRunSupport.errorMessage(e))));
                return;
            }

            this.executor.execute(() -> callback.accept(result));
        });
    }
}
