package norterex;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;

/**
 * The program's usage counters (windows opened, actions run, agents found), counted by key while the program runs.
 * Nothing sends them anywhere.
 */
public final class ActionList2 {
    private final Map<String, Integer> counts = new ConcurrentHashMap<>();

    public void record(@NotNull String key) {
        counts.merge(key, 1, Integer::sum);
    }
}
