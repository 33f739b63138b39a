package norterex;

import org.jetbrains.annotations.NotNull;

/** What a response mapping reads from the repository: the object its responses carry. */
final class RepositoryOptions {
    @NotNull
    final CommitId settings;

    RepositoryOptions(@NotNull CommitId settings) {
        this.settings = settings;
    }
}
