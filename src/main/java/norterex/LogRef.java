package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** What a log's graph build watches: the repository, its config and who is told of the refs it read. */
public final class LogRef implements ProgressWatcher {
    @NotNull
    private final ConversationRef repository;
    @NotNull
    private final Config2 config;
    @Nullable
    private final RefUpdater refUpdater;

    public LogRef(@NotNull ConversationRef repository, @NotNull Config2 config, @Nullable RefUpdater refUpdater) {
        this.repository = repository;
        this.config = config;
        this.refUpdater = refUpdater;
    }

    @NotNull
    public ConversationRef getRepository() {
        return repository;
    }
}
