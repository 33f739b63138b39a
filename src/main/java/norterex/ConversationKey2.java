package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The scope of a conversation list: the work tree it is shown for and the common git directory its storage is under. */
public record ConversationKey2(@NotNull Path rootPath, @Nullable Path path) {
    public @NotNull Path getRootPath() {
        return rootPath;
    }

    public @Nullable Path getRepoPath() {
        return path;
    }

    public @Nullable Path getPath() {
        return path;
    }

    /** Whether the run belongs to a conversation of this repository. */
    public boolean matches(@NotNull AgentRunRecord run) {
        return path != null && run.getContext() instanceof ConversationContext context
               && context.getRepository().getRepoDir().equals(path);
    }
}
