package norterex;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/** The message resolvers made so far, by key. */
final class MessageResolverCache {
    private final Map<ResolverKey, MessageResolver> resolvers = new HashMap<>();

    @NotNull
    MessageResolver get(@NotNull ResolverKey key) {
        return resolvers.computeIfAbsent(key, ResolverKey::createResolver);
    }
}
