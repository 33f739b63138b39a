package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

/** A repository's key for the links of its commit messages: one per git directory. */
record RepositoryResolverKey(@NotNull Path repoDir) implements ResolverKey {
    @NotNull
    @Override
    public MessageResolver createResolver() {
        return MessageResolver.DEFAULT;
    }
}
