package norterex;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;

/** The colour keys registered for their theme entries. */
public final class KeyRegistry {
    private static final Set<ColorKey> keys = ConcurrentHashMap.newKeySet();

    private KeyRegistry() {
    }

    public static void register(@NotNull ColorKey key) {
        keys.add(key);
    }
}
