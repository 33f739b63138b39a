package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The prompt history of one agent in one repository. */
record PromptKey(@Nullable Path repository, @NotNull String agentId) {
    static @NotNull PromptKey of(@NotNull ConversationKey2 key, @NotNull String agentId) {
        return new PromptKey(key.getRepoPath(), agentId);
    }
}
