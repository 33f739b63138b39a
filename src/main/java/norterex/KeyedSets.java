package norterex;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/** A map from each key to a set of values. */
public final class KeyedSets<K, V> {
    private final Map<K, Set<V>> map = new LinkedHashMap<>();

    private KeyedSets() {
    }

    @NotNull
    public static <K, V> KeyedSets<K, V> create() {
        return new KeyedSets<>();
    }

    public void put(K key, V value) {
        map.computeIfAbsent(key, k -> new LinkedHashSet<>()).add(value);
    }

    public void add(K key, V value) {
        put(key, value);
    }

    /** The values of {@code key}, empty if it has none; a read-only view. */
    @NotNull
    public Set<V> get(K key) {
        Set<V> values = map.get(key);
        return values != null ? Collections.unmodifiableSet(values) : Collections.emptySet();
    }

    /** Removes one value; returns whether it was there. A key left without values is removed. */
    public boolean remove(K key, V value) {
        Set<V> values = map.get(key);
        if (values == null || !values.remove(value)) {
            return false;
        }
        if (values.isEmpty()) {
            map.remove(key);
        }
        return true;
    }

    public void removeAll(K key) {
        map.remove(key);
    }

    @NotNull
    public Set<K> keySet() {
        return map.keySet();
    }

    public void clear() {
        map.clear();
    }

    public boolean isEmpty() {
        return map.isEmpty();
    }
}
